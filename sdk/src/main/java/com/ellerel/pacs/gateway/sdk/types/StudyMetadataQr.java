/*
 * Immutable flat record of thirteen string values, all set once by the constructor and read
 * directly from public final fields. Numeric-looking values such as frame count, bits stored and
 * the various numbers are held as unparsed text.
 */
package com.ellerel.pacs.gateway.sdk.types;

public class StudyMetadataQr {

    public final String imageid;
    public final String qlevel;
    public final String modality;
    public final String description;
    public final String patientname;
    public final String patientid;
    public final String studyid;
    public final String seriesid;
    public final String seriesno;
    public final String acqno;
    public final String instanceno;
    public final String numframes;
    public final String bitsstored;

    /**
     * Thirteen consecutive String parameters: a transposed pair compiles without error, so callers
     * must follow the declared order exactly.
     */
    public StudyMetadataQr(String imageid, String qlevel, String modality, String description, String patientname, String patientid, String studyid, String seriesid, String seriesno, String acqno, String instanceno, String numframes, String bitsstored) {
        this.imageid = imageid;
        this.qlevel = qlevel;
        this.modality = modality;
        this.description = description;
        this.patientname = patientname;
        this.patientid = patientid;
        this.studyid = studyid;
        this.seriesid = seriesid;
        this.seriesno = seriesno;
        this.acqno = acqno;
        this.instanceno = instanceno;
        this.numframes = numframes;
        this.bitsstored = bitsstored;
    }

}
