package com.garberex.dicom;

/**
 * A DA value that is a range of dates, such as "20240101-20240131", as written.
 */
public class DDateRange {

    private final String value;

    public DDateRange(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
