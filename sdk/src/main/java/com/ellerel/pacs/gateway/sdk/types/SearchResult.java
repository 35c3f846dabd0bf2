/*
 * Immutable search-result row. All eighteen values are passed once to the constructor and read
 * directly from public final fields, since there are no getters. The birth date, date, time,
 * datetime and received values are typed Object, so callers must know which runtime type they hold
 * before using them.
 */
package com.ellerel.pacs.gateway.sdk.types;

public class SearchResult {

    public final String uid;
    public final String id;
    public final String patientId;
    public final String patientName;
    public final Object patientBirthDate;
    public final String patientSex;
    public final String modality;
    public final String description;
    public final Object date;
    public final Object time;
    /**
     * A primitive int, so it can never be null; every other field can be.
     */
    public final int notes;
    public final Object datetime;
    public final String reviewed;
    public final String accessionNum;
    public final String referringPhysician;
    public final String readingPhysician;
    public final String sourceAE;
    public final Object received;

    /**
     * Positional constructor whose parameters include long runs of adjacent Strings, so a swapped
     * pair compiles silently; keep call sites in exactly this order.
     */
    public SearchResult(String uid, String id, String patientId, String patientName, Object patientBirthDate, String patientSex, String modality, String description, Object date, Object time, int notes, Object datetime, String reviewed, String accessionNum, String referringPhysician, String readingPhysician, String sourceAE, Object received) {
        this.uid = uid;
        this.id = id;
        this.patientId = patientId;
        this.patientName = patientName;
        this.patientBirthDate = patientBirthDate;
        this.patientSex = patientSex;
        this.modality = modality;
        this.description = description;
        this.date = date;
        this.time = time;
        this.notes = notes;
        this.datetime = datetime;
        this.reviewed = reviewed;
        this.accessionNum = accessionNum;
        this.referringPhysician = referringPhysician;
        this.readingPhysician = readingPhysician;
        this.sourceAE = sourceAE;
        this.received = received;
    }
}
