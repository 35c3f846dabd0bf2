/*
 * Mutable study record that matches the StudyMetadata in the types package but has no reviewed
 * property. Both classes share the simple name, so the import chosen decides which one a caller
 * gets. Its series list holds SeriesMetadata from the types package and is stored by reference,
 * with no copy.
 */
package com.ellerel.pacs.gateway.sdk.types.builder;

import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;

import java.util.List;

public class StudyMetadata {

    private String uid;
    private String sourceAE;
    private Object studyDate;
    private Object studyTime;
    /**
     * With the empty constructor, notes and count default to 0 because they are primitives.
     */
    private int notes;
    private int count;
    private List<SeriesMetadata> series;

    /**
     * Leaves the object references null, so getSeries returns null until setSeries runs.
     */
    public StudyMetadata(){
    }

    /**
     * Keeps the passed list itself, so changes the caller later makes to it are visible through
     * getSeries.
     */
    public StudyMetadata(String uid, String sourceAE, Object studyDate, Object studyTime, int notes, int count, List<SeriesMetadata> series) {
        this.uid = uid;
        this.sourceAE = sourceAE;
        this.studyDate = studyDate;
        this.studyTime = studyTime;
        this.notes = notes;
        this.count = count;
        this.series = series;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSourceAE() {
        return sourceAE;
    }

    public void setSourceAE(String sourceAE) {
        this.sourceAE = sourceAE;
    }

    public Object getStudyDate() {
        return studyDate;
    }

    public void setStudyDate(Object studyDate) {
        this.studyDate = studyDate;
    }

    public Object getStudyTime() {
        return studyTime;
    }

    public void setStudyTime(Object studyTime) {
        this.studyTime = studyTime;
    }

    public int getNotes() {
        return notes;
    }

    public void setNotes(int notes) {
        this.notes = notes;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<SeriesMetadata> getSeries() {
        return series;
    }

    public void setSeries(List<SeriesMetadata> series) {
        this.series = series;
    }
}
