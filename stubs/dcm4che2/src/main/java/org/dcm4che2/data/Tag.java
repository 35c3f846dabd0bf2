package org.dcm4che2.data;

import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomDictionary;

/**
 * Stand-in for dcm4che2's Tag: the tag numbers that the project uses (group in the high 16 bits,
 * element in the low 16), and keyword lookup through libpixelmed-java's dictionary.
 */
public class Tag {

    /**
     * Only the tags that the project reads are defined here, unlike dcm4che2's Tag, which declares
     * a constant for every attribute of its standard dictionary.
     */
    public static final int TransferSyntaxUID = 0x00020010;
    public static final int SourceApplicationEntityTitle = 0x00020016;
    public static final int SOPClassUID = 0x00080016;
    public static final int SOPInstanceUID = 0x00080018;
    public static final int StudyDate = 0x00080020;
    public static final int StudyTime = 0x00080030;
    public static final int AccessionNumber = 0x00080050;
    public static final int QueryRetrieveLevel = 0x00080052;
    public static final int RetrieveAETitle = 0x00080054;
    public static final int Modality = 0x00080060;
    public static final int ModalitiesInStudy = 0x00080061;
    public static final int ReferringPhysicianName = 0x00080090;
    public static final int StudyDescription = 0x00081030;
    public static final int SeriesDescription = 0x0008103E;
    public static final int PatientName = 0x00100010;
    public static final int PatientID = 0x00100020;
    public static final int PatientBirthDate = 0x00100030;
    public static final int PatientSex = 0x00100040;
    public static final int StudyInstanceUID = 0x0020000D;
    public static final int SeriesInstanceUID = 0x0020000E;
    public static final int StudyID = 0x00200010;
    public static final int NumberOfFrames = 0x00280008;
    public static final int BitsStored = 0x00280101;
    public static final int DateTime = 0x0040A120;
    public static final int CreationDate = 0x21000040;

    /**
     * A keyword such as "PatientID" gives the one-tag path {0x00100020}.
     */
    public static int[] toTagPath(String keyword) {
        AttributeTag tag = DicomDictionary.StandardDictionary.getTagFromName(keyword);
        if (tag == null) {
            throw new IllegalArgumentException("Unknown attribute keyword: " + keyword);
        }
        return new int[] { toInt(tag) };
    }

    static int toInt(AttributeTag tag) {
        return (tag.getGroup() << 16) | tag.getElement();
    }

    static AttributeTag toAttributeTag(int tag) {
        return new AttributeTag(tag >>> 16, tag & 0xFFFF);
    }
}
