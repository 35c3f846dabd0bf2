package com.ellerel.pacs.gateway.sdk.model;

/**
 * Tags of the plug-in API. They are primitive ints, since plug-ins compare boxed keys with ==,
 * and they are the DICOM tag numbers (group in the high 16 bits), since plug-ins mix them with
 * other libraries' tags. The last three are no DICOM attributes: their group 0x7FFF is private, so
 * no dictionary knows them.
 */
public final class Tags {

    public static final int TRANSFER_SYNTAX_UID = 0x00020010;
    public static final int SOURCE_AE_TITLE = 0x00020016;
    public static final int SOP_CLASS_UID = 0x00080016;
    public static final int SOP_INSTANCE_UID = 0x00080018;
    public static final int STUDY_DATE = 0x00080020;
    public static final int STUDY_TIME = 0x00080030;
    public static final int ACCESSION_NUMBER = 0x00080050;
    public static final int MODALITY = 0x00080060;
    public static final int MODALITIES_IN_STUDY = 0x00080061;
    public static final int REFERRING_PHYSICIAN_NAME = 0x00080090;
    public static final int STUDY_DESCRIPTION = 0x00081030;
    public static final int SERIES_DESCRIPTION = 0x0008103E;
    public static final int PATIENT_NAME = 0x00100010;
    public static final int PATIENT_ID = 0x00100020;
    public static final int STUDY_INSTANCE_UID = 0x0020000D;
    public static final int SERIES_INSTANCE_UID = 0x0020000E;
    public static final int NUMBER_OF_FRAMES = 0x00280008;

    /**
     * The time the archive received the study.
     */
    public static final int STUDY_RECEIVED_DATE = 0x7FFF0001;

    /**
     * Filters whose non-blank String value asks for an exact match of PATIENT_ID or
     * ACCESSION_NUMBER instead of a partial one.
     */
    public static final int STRICT_PATIENT_ID = 0x7FFF0002;
    public static final int STRICT_ACCESSION_NUMBER = 0x7FFF0003;

    private Tags() {
    }
}
