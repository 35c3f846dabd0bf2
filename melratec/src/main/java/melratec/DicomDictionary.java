package melratec;

import com.pixelmed.dicom.AttributeTag;

/**
 * The value representation of each tag, handed on to libpixelmed-java's DICOM dictionary.
 */
public class DicomDictionary {

    /**
     * "UL" for a group length (element 0), "UN" for a tag that the dictionary does not know.
     */
    public String vr(int group, int element) {
        if (element == 0) {
            return "UL";
        }
        byte[] vr = com.pixelmed.dicom.DicomDictionary.StandardDictionary.getValueRepresentationFromTag(new AttributeTag(group, element));
        return vr == null ? "UN" : new String(vr);
    }
}
