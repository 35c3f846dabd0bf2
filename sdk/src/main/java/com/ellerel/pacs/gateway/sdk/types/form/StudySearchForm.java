/*
 * Carries the criteria of one study search from a caller to a backend, which reads them through
 * the getters. Unused text filters, the modality list and the two date bounds stay null. The row
 * count caps how many studies come back.
 */
package com.ellerel.pacs.gateway.sdk.types.form;

import java.util.List;

/**
 * Search criteria for one study search. Every criterion starts null, which means no filter on
 * it; exactPatientId starts false and rowCount at DEFAULT_ROW_COUNT.
 */
public class StudySearchForm {

    /**
     * Must be positive: the filesystem backend passes the row count to Stream.limit, which gives
     * nothing for 0.
     */
    public static final int DEFAULT_ROW_COUNT = 50;

    private String studyId;
    private String patientId;
    private String patientName;
    private String accessionNo;
    private String studyDescription;
    /**
     * Null means any modality; in QrPacsTest the QR backend rejects CT and MR together with
     * "Please select only one modality" and accepts a single one.
     */
    private List<String> modalities;
    /**
     * Bounds in epoch milliseconds; null leaves that end of the range open.
     */
    private Long studyDateFrom;
    private Long studyDateTo;
    private String referringPhysicianName;
    private String readingPhysicianName;
    private int rowCount = DEFAULT_ROW_COUNT;
    private boolean exactPatientId;

    public String getStudyId() {
        return studyId;
    }

    public void setStudyId(String studyId) {
        this.studyId = studyId;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getAccessionNo() {
        return accessionNo;
    }

    public void setAccessionNo(String accessionNo) {
        this.accessionNo = accessionNo;
    }

    public String getStudyDescription() {
        return studyDescription;
    }

    public void setStudyDescription(String studyDescription) {
        this.studyDescription = studyDescription;
    }

    public List<String> getModalities() {
        return modalities;
    }

    public void setModalities(List<String> modalities) {
        this.modalities = modalities;
    }

    public Long getStudyDateFrom() {
        return studyDateFrom;
    }

    /**
     * QrPacsTest passes local midnight of 1 January 2024 parsed from yyyyMMdd: as the lower bound
     * it keeps the 15 January 2024 study, as the upper bound the 2023 one.
     */
    public void setStudyDateFrom(Long studyDateFrom) {
        this.studyDateFrom = studyDateFrom;
    }

    public Long getStudyDateTo() {
        return studyDateTo;
    }

    public void setStudyDateTo(Long studyDateTo) {
        this.studyDateTo = studyDateTo;
    }

    public String getReferringPhysicianName() {
        return referringPhysicianName;
    }

    public void setReferringPhysicianName(String referringPhysicianName) {
        this.referringPhysicianName = referringPhysicianName;
    }

    public String getReadingPhysicianName() {
        return readingPhysicianName;
    }

    public void setReadingPhysicianName(String readingPhysicianName) {
        this.readingPhysicianName = readingPhysicianName;
    }

    public int getRowCount() {
        return rowCount;
    }

    /**
     * No check here: 0 leaves the filesystem backend's result empty, and a negative value makes
     * Stream.limit throw IllegalArgumentException.
     */
    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public boolean isExactPatientId() {
        return exactPatientId;
    }

    public void setExactPatientId(boolean exactPatientId) {
        this.exactPatientId = exactPatientId;
    }
}
