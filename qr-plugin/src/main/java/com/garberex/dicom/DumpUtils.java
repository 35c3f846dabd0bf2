package com.garberex.dicom;

/**
 * Text forms of values for dumps.
 */
public class DumpUtils {

    private DumpUtils() {
    }

    /**
     * The low 4 * digits bits of the value in upper-case hex, zero-padded to the digits, e.g.
     * (byte) -1 with 2 digits gives "FF".
     */
    public static String toHexString(int value, int digits) {
        return String.format("%0" + digits + "X", value & (int) ((1L << 4 * digits) - 1));
    }
}
