package com.garberex.dicom.charset;

import com.pixelmed.dicom.SpecificCharacterSet;

/**
 * Decodes the bytes of text values, in the default character repertoire or in a dataset's
 * character sets, handing the work on to libpixelmed-java.
 */
public class CharsetCoder {

    private static final DicomCharset[] DEFAULT = new DicomCharset[0];

    public String decode(byte[] bytes) {
        return decode(bytes, 0, bytes.length);
    }

    public String decode(byte[] bytes, int offset, int length) {
        return decode(bytes, offset, length, DEFAULT);
    }

    public String decode(byte[] bytes, int offset, int length, DicomCharset[] charsets) {
        String[] terms = new String[charsets == null ? 0 : charsets.length];
        for (int i = 0; i < terms.length; i++) {
            terms[i] = charsets[i].getTerm();
        }
        return new SpecificCharacterSet(terms).translateByteArrayToString(bytes, offset, length);
    }
}
