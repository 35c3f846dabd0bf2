package com.garberex.dicom;

/**
 * A byte value of any length, held in arrays of at most 1 GiB each.
 */
public class ByteArray {

    private static final int CHUNK_SIZE = 1 << 30;

    private final byte[][] arrays;

    /**
     * Zero-filled; a length of 0 gives one empty array.
     */
    public ByteArray(long length) {
        arrays = new byte[(int) Math.max(1, (length + CHUNK_SIZE - 1) / CHUNK_SIZE)][];
        for (int i = 0; i < arrays.length; i++) {
            arrays[i] = new byte[(int) Math.min(CHUNK_SIZE, length - (long) i * CHUNK_SIZE)];
        }
    }

    public int arrays() {
        return arrays.length;
    }

    public byte[] getArray(int i) {
        return arrays[i];
    }
}
