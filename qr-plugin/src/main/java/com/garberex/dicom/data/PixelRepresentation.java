package com.garberex.dicom.data;

/**
 * Pixel Representation (0028,0103): whether pixel values are unsigned (0) or two's complement (1).
 */
public enum PixelRepresentation {
    UNSIGNED,
    SIGNED;

    /**
     * SIGNED for 1, UNSIGNED for any other value.
     */
    public static PixelRepresentation get(int value) {
        return value == 1 ? SIGNED : UNSIGNED;
    }
}
