package com.garberex.dicom;

/**
 * A DICOM object or value that cannot be made or read.
 */
public class DicomException extends Exception {

    public DicomException(String message) {
        super(message);
    }
}
