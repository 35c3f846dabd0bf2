/*
 * Lists the DICOM attributes the gateway reads or queries. Each constant carries its group and
 * element numbers packed into one int for direct attribute lookups, and its keyword for building
 * query key paths.
 */
package com.ellerel.pacs.gateway.qr.dicom;

import org.dcm4che2.data.Tag;

public enum DicomTag {
    TRANSFER_SYNTAX_UID(0x0002, 0x0010, "TransferSyntaxUID"),
    SOP_CLASS_UID(0x0008, 0x0016, "SOPClassUID"),
    SOP_INSTANCE_UID(0x0008, 0x0018, "SOPInstanceUID"),
    STUDY_DATE(0x0008, 0x0020, "StudyDate"),
    STUDY_TIME(0x0008, 0x0030, "StudyTime"),
    ACCESSION_NUMBER(0x0008, 0x0050, "AccessionNumber"),
    MODALITY(0x0008, 0x0060, "Modality"),
    MODALITIES_IN_STUDY(0x0008, 0x0061, "ModalitiesInStudy"),
    REFERRING_PHYSICIAN_NAME(0x0008, 0x0090, "ReferringPhysicianName"),
    STUDY_DESCRIPTION(0x0008, 0x1030, "StudyDescription"),
    SERIES_DESCRIPTION(0x0008, 0x103E, "SeriesDescription"),
    PATIENT_NAME(0x0010, 0x0010, "PatientName"),
    PATIENT_ID(0x0010, 0x0020, "PatientID"),
    STUDY_INSTANCE_UID(0x0020, 0x000D, "StudyInstanceUID"),
    SERIES_INSTANCE_UID(0x0020, 0x000E, "SeriesInstanceUID"),
    STUDY_ID(0x0020, 0x0010, "StudyID"),
    SERIES_NUMBER(0x0020, 0x0011, "SeriesNumber"),
    ACQUISITION_NUMBER(0x0020, 0x0012, "AcquisitionNumber"),
    INSTANCE_NUMBER(0x0020, 0x0013, "InstanceNumber"),
    NUMBER_OF_FRAMES(0x0028, 0x0008, "NumberOfFrames"),
    BITS_ALLOCATED(0x0028, 0x0100, "BitsAllocated");

    private final int id;
    private final String name;

    DicomTag(int groupId, int elementId, String name) {
        // The group fills the upper 16 bits and the element the lower 16, so PATIENT_NAME (0x0010,
        // 0x0010) becomes 0x00100010; both inputs must fit in 16 bits for the packing to hold.
        this.id = (groupId << 16) | elementId;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    /**
     * The path is built from the stored keyword, not from id, so the name must be one that
     * Tag.toTagPath can resolve.
     */
    public int[] getPath() {
        return Tag.toTagPath(name);
    }
}
