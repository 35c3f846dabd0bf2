package com.garberex.dicom;

import java.util.Arrays;
import java.util.List;

/**
 * The value representations as the toolkit numbers them: the type codes that MultiVRInputStream,
 * ConvertUtils and the LUT read by.
 */
public class DDictBase {

    /**
     * By type code. XS is a 2-byte value that is US or SS, OX a bulk value that is OB or OW; 25 stands
     * for no value representation.
     */
    private static final List<String> TYPE_NAMES = Arrays.asList(
            "OB", "UL", "UI", "US", "AE", "AT", "LO", "SH", "UN", "AS",
            "SQ", "DA", "CS", "LT", "PN", "IS", "DS", "DT", "ST", "SL",
            "FD", "XS", "OX", "SS", "OW", "NONE", "FL", "UT", "TM", "OF",
            "OL", "OD", "UC", "UR");

    protected DDictBase() {
    }

    public static String getTypeName(int vrType) {
        return vrType >= 0 && vrType < TYPE_NAMES.size() ? TYPE_NAMES.get(vrType) : "?";
    }

    /**
     * The type code of a two-letter value representation; one that the toolkit does not read (OV,
     * SV, UV) is read as UN.
     */
    static int getType(String vr) {
        int type = TYPE_NAMES.indexOf(vr);
        return type < 0 ? TYPE_NAMES.indexOf("UN") : type;
    }
}
