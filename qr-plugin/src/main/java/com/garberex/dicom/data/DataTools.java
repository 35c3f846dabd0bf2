package com.garberex.dicom.data;

/**
 * Conversions of value text.
 */
public class DataTools {

    private DataTools() {
    }

    /**
     * The number of a decimal string; the first one of several values ("40, 400"); null for no
     * text.
     */
    public static Double toDouble(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return Double.valueOf(value.split(",")[0].trim());
    }
}
