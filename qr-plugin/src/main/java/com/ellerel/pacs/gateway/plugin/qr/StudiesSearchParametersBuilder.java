/*
 * Collects DICOM search keys for a study or series query into a map from integer tag to match
 * value; the setters return this so calls can be chained. Two strict flags decide whether patient
 * ID and accession number are matched exactly or wrapped in "*" wildcards. The query level decides
 * which modality tag is used, and the constructor flag decides whether a backslash-separated list
 * of modalities is accepted.
 */
package com.ellerel.pacs.gateway.plugin.qr;

import java.util.HashMap;
import java.util.Map;

import org.dcm4che2.data.Tag;

public class StudiesSearchParametersBuilder {

    /**
     * Setters put entries here even when the value is null, so a tag can be present with a null
     * value; a repeated setter call overwrites the earlier value.
     */
    private Map<Integer, Object> params = new HashMap<>();
    /**
     * Both strict flags start as false and are read when a value is set, so setStrictPatientId and
     * setStrictAccessionNumber must be called before setPatientID and setAccessionNumber to have
     * any effect.
     */
    private boolean strictPatientId;
    private boolean strictAccessionNumber;
    private boolean multipleModalitySupportInSearch;
    private Level level;

    public StudiesSearchParametersBuilder(Level level, boolean multipleModalitySupportInSearch) {
        this.level = level;
        this.multipleModalitySupportInSearch = multipleModalitySupportInSearch;
    }

    public StudiesSearchParametersBuilder setStrictPatientId(boolean strictPatientId) {
        this.strictPatientId = strictPatientId;
        return this;
    }

    public StudiesSearchParametersBuilder setStrictAccessionNumber(boolean strictAccessionNumber) {
        this.strictAccessionNumber = strictAccessionNumber;
        return this;
    }

    public StudiesSearchParametersBuilder setModality(String modality) {
        // The regex "\\\\" matches one backslash, the DICOM value separator, so "CT\MR" splits
        // into two parts and is refused when multi-modality search is off. A null modality skips
        // the check and is stored.
        if (modality != null && !multipleModalitySupportInSearch && modality.split("\\\\").length > 1) {
            throw new QRPluginException("Pacs search do not supports multiple modalities.");
        }
        // A STUDY-level query matches on ModalitiesInStudy; any other level matches on the series
        // Modality tag.
        if(level==Level.STUDY){
            params.put(Tag.ModalitiesInStudy, modality);
        }else {
            params.put(Tag.Modality, modality);
        }
        return this;
    }

    public StudiesSearchParametersBuilder setDate(String studyDate) {
        params.put(Tag.StudyDate, studyDate);
        return this;
    }

    public StudiesSearchParametersBuilder setPatientID(String patientID) {
        if (strictPatientId) {
            params.put(Tag.PatientID, patientID);
        } else {
            params.put(Tag.PatientID, getMultipleWordsStringQuery(patientID));
        }
        return this;
    }

    public StudiesSearchParametersBuilder setAccessionNumber(String accessionNumber) {
        if (strictAccessionNumber) {
            params.put(Tag.AccessionNumber, accessionNumber);
        } else {
            params.put(Tag.AccessionNumber, getMultipleWordsStringQuery(accessionNumber));
        }
        return this;
    }

    public StudiesSearchParametersBuilder setPatientName(String patientName) {
        params.put(Tag.PatientName, getMultipleWordsStringQuery(patientName));
        return this;
    }

    public StudiesSearchParametersBuilder setDescription(String studyDescription) {
        params.put(Tag.StudyDescription, getMultipleWordsStringQuery(studyDescription));
        return this;
    }

    public StudiesSearchParametersBuilder setStudyUid(String studyUid) {
        params.put(Tag.StudyInstanceUID, studyUid);
        return this;
    }

    public StudiesSearchParametersBuilder setSourceAET(String sourceAET) {
        params.put(Tag.SourceApplicationEntityTitle, sourceAET);
        return this;
    }

    /**
     * Turns spaces into wildcards and brackets the value, so "John Smith" becomes "*John*Smith*".
     * Null or empty input gives null, which callers still store under the tag.
     */
    private static String getMultipleWordsStringQuery(String currentString) {
        if (currentString == null || currentString.isEmpty()) {
            return null;
        }
        // replace spaces with *
        return "*" + currentString.replace(" ", "*") + "*";
    }

    /**
     * Returns the builder's live map, so later setter calls also change a map that was already
     * returned.
     */
    public Map<Integer, Object> getParams() {
        return params;
    }

}
