package com.garberex.dicom;

import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomDictionary;

/**
 * The DICOM data dictionary, handed on to libpixelmed-java's.
 */
public class DDict extends DDictBase {

    private DDict() {
    }

    /**
     * The type code of a tag's value representation, or -1 for a tag that the dictionary does not
     * know.
     */
    public static int lookupDDict(int group, int element) {
        byte[] vr = DicomDictionary.StandardDictionary.getValueRepresentationFromTag(new AttributeTag(group, element));
        return vr == null ? -1 : getType(new String(vr));
    }
}
