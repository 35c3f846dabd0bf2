package com.garberex.dicom;

import com.garberex.dicom.charset.DicomCharset;

import java.util.Objects;

/**
 * This class is responsible for VR conversions from internal format to external format.
 */
class ConvertUtils {

    /**
     * Converts a value of the given VR to an object.
     * 
     * @param buffer    the internal value
     * @param dcmType   an id identifying a DICOM VR
     * @param charsets  the character sets used to decode text values
     * @param trim      whether padding is removed from text values
     * @return     an object that represents the given value
     */
    static Object objectToExternalObject(Object buffer, int dcmType,
            DicomCharset[] charsets, boolean trim) {
        byte[] b;
        switch (dcmType) {
        case 0:
        case 8:
        case 22:
        case 24:
        case 30:
            ByteArray ba = (ByteArray) buffer;
            // A value held in one array is unwrapped; several arrays are returned as the ByteArray
            // itself.
            if (ba.arrays() == 1) {
                return ba.getArray(0);
            } else {
                return buffer;
            }
        case 2:
        case 4:
        case 9:
        case 12:
        case 17:
        case 28:
        case 33:
            b = (byte[]) buffer;
            if (trim) {
                int[] pos = trim(b, dcmType);
                return Jdt.getCharsetCoder().decode(b, pos[0], pos[1]);
            }
            // Without trim, padding bytes stay in the decoded text.
            return Jdt.getCharsetCoder().decode(b, 0, b.length);
        case 5:
            ATValue tag = (ATValue) buffer;
            // Group in the high 16 bits, element in the low 16, e.g. group 0x0010, element 0x0020
            // gives 0x00100020; a group of 0x8000 or above gives a negative int.
            return new Integer((tag.getGroup() << 16) + tag.getElement());
        case 6:
        case 7:
        case 13:
        case 18:
        case 27:
        case 32:
            b = (byte[]) buffer;
            if (trim) {
                int[] pos = trim(b, dcmType);
                return Jdt.getCharsetCoder().decode(b, pos[0], pos[1], charsets);
            }
            return Jdt.getCharsetCoder().decode(b, 0, b.length, charsets);
        case 11:
            b = (byte[]) buffer;
            String s = Jdt.getCharsetCoder().decode(b);
            // A date value is assumed to always decode to a non-null string.
            assert s != null;
            // a '-' separates the bounds of a date range
            if (s.indexOf('-') != -1) {
                return new DDateRange(s);
            } else {
                return new DDate(s);
            }
        case 14:
            // Internally it is a byte array, externally a Person object or a byte array
            b = (byte[]) buffer;
            if (trim) {
                int[] pos = trim(b, dcmType);
                if (Jdt.isPNAsByteArray()) {
                    // When trimmed, a new array of the kept length is returned; untrimmed, the
                    // internal array itself is returned, so writes to it reach the stored value.
                    byte[] dst = new byte[pos[1]];
                    System.arraycopy(b, pos[0], dst, 0, pos[1]);
                    return dst;
                } else {
                    return new Person(Jdt.getCharsetCoder().decode(b, pos[0], pos[1], charsets));
                }
            } else {
                if (Jdt.isPNAsByteArray()) {
                    return b;
                } else {
                    return new Person(Jdt.getCharsetCoder().decode(b, 0, b.length, charsets));
                }
            }
        case 15:
            b = (byte[]) buffer;
            // Trimmed whatever the flag, because Integer.valueOf accepts no surrounding spaces; a
            // value of only padding gives null, as for DS.
            int[] pos = trim(b, dcmType);
            String text = Jdt.getCharsetCoder().decode(b, pos[0], pos[1]);
            if (text == null || text.equals("")) {
                return null;
            }
            return Integer.valueOf(text, 10);
        case 16:
            b = (byte[]) buffer;
            if (Jdt.isDSAsString()) {
                if (trim) {
                    pos = trim(b, dcmType);
                    return Jdt.getCharsetCoder().decode(b, pos[0], pos[1]);
                } else {
                    return Jdt.getCharsetCoder().decode(b, 0, b.length);
                }
            } else {
                // Trimmed whatever the flag, so a value of only padding ends as an empty string
                // and gives null below.
                pos = trim(b, dcmType);
                String value = Jdt.getCharsetCoder().decode(b, pos[0], pos[1]);
                if (value != null && !value.equals("")) {
                    return Float.valueOf(value);
                } else {
                    return null;
                }
            } // else
        default:
            return buffer;
        } // switch
    } // objectToExternalObject

    /**
     * For the given DICOM type the given object is encoded to a String
     * 
     * @param buffer    the value that needs to be converted to a String
     * @param dcmType   an id identifying a DICOM VR
     * @param charsets  the character sets used to decode text values
     * @param trim      whether padding is removed from text values
     * @return     a String containing <code>buffer</code>
     */
    static String objectToString(Object buffer, int dcmType,
            DicomCharset[] charsets, boolean trim) {
        // Starts empty so the float and double cases can append; an empty array gives "".
        String res = "";
        if (buffer == null) {
            return null;
        }

        switch (dcmType) {
        case 0:
        case 8:
        case 22:
        case 24:
        case 30:
            {
                // at most the first 12 bytes are shown, from the first array of a ByteArray
                if (buffer instanceof ByteArray) {
                    buffer = ((ByteArray) buffer).getArray(0);
                }
                int i = 0;
                int size = ((byte[]) buffer).length;
                if (size > 12) {
                    size = 12;
                }

                res = "";
                for (; i < size; i++) {
                    if (i != size - 1) {
                        res += DumpUtils.toHexString(((byte[]) buffer)[i], 2)
                                + "\\";
                    } else {
                        res += DumpUtils.toHexString(((byte[]) buffer)[i], 2);
                    }
                }
                // "..." is added whenever 12 bytes are shown, so a value of exactly 12 bytes also
                // gets it; bytes 01 02 give "01\02".
                if (size == 12) {
                    res += "...";
                }
                return res;
            }
        case 1:
        case 3:
        case 19:
        case 20:
        case 21:
        case 23:
        case 26:
            return buffer.toString();
        case 2:
        case 4:
        case 6:
        case 7:
        case 9:
        case 12:
        case 13:
        case 17:
        case 18:
        case 27:
        case 28:
        case 32:
        case 33:
            {
                // The cast holds because these types decode to a String in objectToExternalObject.
                return (String) objectToExternalObject(buffer, dcmType,
                        charsets, trim);
            }
        case 5:
            {
                ATValue tag = (ATValue) buffer;
                int group = tag.getGroup();
                int element = tag.getElement();
                res = "(" + DumpUtils.toHexString(group, 4) + ","
                        + DumpUtils.toHexString(element, 4) + ")";
                return res;
            }
        case 11:
            // A date is decoded whole, with no trimming even when trim is set, and is not split
            // into a range.
            return Jdt.getCharsetCoder().decode((byte[]) buffer);
        case 14:
            {
                byte[] ab = (byte[]) buffer;
                if (trim) {
                    int[] pos = trim(ab, dcmType);
                    return Jdt.getCharsetCoder().decode(ab, pos[0], pos[1],
                            charsets);
                } else {
                    return Jdt.getCharsetCoder().decode(ab, 0, ab.length,
                            charsets);
                }
            }
        case 15:
            {
                byte[] ab = (byte[]) buffer;
                if (trim) {
                    int[] pos = trim(ab, dcmType);
                    return Jdt.getCharsetCoder().decode(ab, pos[0], pos[1]);
                } else {
                    return Jdt.getCharsetCoder().decode(ab, 0, ab.length);
                }
            }
        case 16:
            {
                if (Jdt.isDSAsString()) {
                    return (String) objectToExternalObject(buffer, dcmType,
                            charsets, trim);
                } else {
                    return Objects.toString(objectToExternalObject(buffer, dcmType,
                            charsets, trim), null);
                }
            }
        case 29:
            {
                // at most the first 2 values are shown
                int i = 0;
                int size = ((float[]) buffer).length;
                if (size > 2) {
                    size = 2;
                }
                for (; i < size; i++) {
                    if (i != size - 1) {
                        res += ((float[]) buffer)[i] + ";";
                    } else {
                        res += ((float[]) buffer)[i];
                    }
                }
                // Unlike the byte case, ";..." follows only when more than two values exist, e.g.
                // {1.0f, 2.5f, 3.0f} gives "1.0;2.5;...".
                if (((float[]) buffer).length > 2) {
                    res += ";...";
                }
                return res;
            }
        case 31:
            {
                // at most the first 2 values are shown
                int i = 0;
                int size = ((double[]) buffer).length;
                if (size > 2) {
                    size = 2;
                }
                for (; i < size; i++) {
                    if (i != size - 1) {
                        res += ((double[]) buffer)[i] + ";";
                    } else {
                        res += ((double[]) buffer)[i];
                    }
                }
                if (((double[]) buffer).length > 2) {
                    res += ";...";
                }
                return res;
            }

        default:
            return null;
        }
    }

    /**
     * For the given DICOM type the given object is encoded to an int
     * 
     * @param buffer    the value that needs to be converted to an int
     * @param dcmType   an id identifying a DICOM VR
     * @return     an int containing <code>buffer</code>, or
     *             <code>Integer.MAX_VALUE</code> when there is no value
     */
    static int objectToInt(Object buffer, int dcmType) throws DicomException {
        if (buffer == null) {
            // Integer.MAX_VALUE marks a missing value, so a stored value of Integer.MAX_VALUE
            // cannot be told apart from null.
            return Integer.MAX_VALUE;
        }
        switch (dcmType) {
        case 1:
        case 19:
            {
                // Values outside the int range wrap when narrowed.
                return ((Long) buffer).intValue();
            }
        case 3:
        case 15:
        case 21:
            {
                return ((Integer) buffer).intValue();
            }
        case 5:
            {
                ATValue tag = (ATValue) buffer;
                return new Integer((tag.getGroup() << 16) + tag.getElement());
            }
        case 23:
            {
                return ((Short) buffer).intValue();
            }
        default:
            throw new DicomException("unable to convert "
                    + DDict.getTypeName(dcmType) + " to int");
        }
    }

    /**
     * Determines the part of <code>b</code> without padding.
     * 
     * @return     the start position and the length of the unpadded part
     */
    static int[] trim(byte[] b, int dcmType) {
        // An empty array gives {0, 0} for every type before the switch, so even unlisted types
        // return no null here.
        if (b.length == 0) {
            return new int[] { 0, 0 };
        }
        int start;
        int end;

        switch (dcmType) {
        // Only one trailing zero or space byte is dropped and leading bytes are kept, e.g.
        // 'A','B',0x00 gives {0, 2}.
        case 2:
            {
                if (b[b.length - 1] == 0 || b[b.length - 1] == 32) {
                    return new int[] { 0, b.length - 1 };
                } else {
                    return new int[] { 0, b.length };
                }
            }
        case 4:
        case 6:
        case 7:
        case 9:
        case 11:
        case 12:
        case 15:
        case 16:
        case 28:
            {
                // leading and trailing spaces and zero bytes are removed
                start = 0;
                while (start < b.length
                        && (b[start] == 0x20 || b[start] == 0x00)) {
                    start++;
                }
                if (start == b.length) {
                    return new int[] { 0, 0 };
                }
                end = b.length;
                while (end > 0 && (b[end - 1] == 0x20 || b[end - 1] == 0x00)) {
                    end--;
                }
                // The result is the offset of the first kept byte and the kept length, e.g.
                // 0x20,'1','2',0x20 gives {1, 2}.
                return new int[] { start < b.length ? start : 0,
                        Math.max(end - start, 0) };
            }
        case 13:
        case 14:
        case 18:
        case 27:
        case 32:
        case 33:
            {
                // only trailing spaces and zero bytes are removed
                start = 0;
                // Leading padding is kept, so the offset is always 0.
                end = b.length;
                while (end > 0 && (b[end - 1] == 0x20 || b[end - 1] == 0x00)) {
                    end--;
                }
                return new int[] { start < b.length ? start : 0,
                        Math.max(end - start, 0) };
            }
        // Nothing is removed for this type; the whole array is kept.
        case 17:
            {
                return new int[] { 0, b.length };
            }
        // Types with no padding rule fail the assertion; with assertions off null is returned.
        default:
            assert false;
            return null;
        } // switch
    }
} // ConvertUtils
