package com.garberex.dicom;

import com.garberex.dicom.data.BitTools;

/**
 * Byte order tools for DICOM values.
 */
public class DicomUtils {

    private DicomUtils() {
    }

    /**
     * Swaps the two bytes of each 16-bit word, in place.
     */
    public static void swapWords(ByteArray data) {
        for (int a = 0; a < data.arrays(); a++) {
            byte[] b = data.getArray(a);
            for (int i = 0; i + 1 < b.length; i += 2) {
                swap(b, i, i + 1);
            }
        }
    }

    /**
     * Reverses the four bytes of each 32-bit word, in place.
     */
    public static void swapLongWords(ByteArray data) {
        for (int a = 0; a < data.arrays(); a++) {
            byte[] b = data.getArray(a);
            for (int i = 0; i + 3 < b.length; i += 4) {
                swap(b, i, i + 3);
                swap(b, i + 1, i + 2);
            }
        }
    }

    private static void swap(byte[] b, int i, int j) {
        byte t = b[i];
        b[i] = b[j];
        b[j] = t;
    }

    /**
     * The unsigned 16-bit words of the bytes, little endian unless bigEndian.
     */
    public static int[] ushortToInt(byte[] data, boolean bigEndian) {
        int[] words = new int[data.length / 2];
        for (int i = 0; i < words.length; i++) {
            words[i] = bigEndian ? BitTools.toInt(data[2 * i], data[2 * i + 1])
                    : BitTools.toInt(data[2 * i + 1], data[2 * i]);
        }
        return words;
    }
}
