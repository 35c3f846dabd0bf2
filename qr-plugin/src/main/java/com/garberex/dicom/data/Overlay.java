package com.garberex.dicom.data;

/**
 * One overlay plane of an image (group 60xx): its size, type, origin, bit data and labels.
 */
public class Overlay {

    /**
     * Overlay Type (60xx,0040): graphics or region of interest.
     */
    public enum OverlayType {
        GRAPHICS("G"),
        ROI("R");

        private final String code;

        OverlayType(String code) {
            this.code = code;
        }

        /**
         * The type of the code; null for another code.
         */
        public static OverlayType forCode(String code) {
            for (OverlayType type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return null;
        }
    }

    public final int group;
    public final int rows;
    public final int columns;
    public final OverlayType type;
    /** 1-based: row 1, column 1 is the image's upper left pixel */
    public final int originRow;
    public final int originColumn;
    /** one bit per overlay pixel, row by row, the first pixel in the lowest bit of the first byte */
    public final byte[] data;
    public final String description;
    public final String subtype;
    public final String label;
    public final int frames;
    public final int frameOrigin;

    public Overlay(int group, int rows, int columns, OverlayType type, int originRow, int originColumn, byte[] data,
            String description, String subtype, String label, int frames, int frameOrigin) {
        this.group = group;
        this.rows = rows;
        this.columns = columns;
        this.type = type;
        this.originRow = originRow;
        this.originColumn = originColumn;
        this.data = data;
        this.description = description;
        this.subtype = subtype;
        this.label = label;
        this.frames = frames;
        this.frameOrigin = frameOrigin;
    }
}
