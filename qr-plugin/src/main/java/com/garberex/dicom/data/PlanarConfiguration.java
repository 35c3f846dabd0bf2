package com.garberex.dicom.data;

/**
 * Planar Configuration (0028,0006): how the samples of a color pixel are laid out.
 */
public enum PlanarConfiguration {
    /** 0: the samples of each pixel together, e.g. R1 G1 B1 R2 G2 B2 */
    COLOR_BY_PIXEL,
    /** 1: one plane per sample, e.g. R1 R2 ... G1 G2 ... B1 B2 ... */
    COLOR_BY_PLANE;

    /**
     * The configuration of the value; null for any other value.
     */
    public static PlanarConfiguration get(int value) {
        return value == 0 ? COLOR_BY_PIXEL : value == 1 ? COLOR_BY_PLANE : null;
    }
}
