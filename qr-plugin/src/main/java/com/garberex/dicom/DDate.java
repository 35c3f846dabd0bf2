package com.garberex.dicom;

/**
 * A value of VR DA, a date such as "20240115", as written.
 */
public class DDate {

    private final String value;

    public DDate(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
