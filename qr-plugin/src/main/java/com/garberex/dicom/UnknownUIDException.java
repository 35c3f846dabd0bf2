package com.garberex.dicom;

/**
 * A UID that the toolkit does not know.
 */
public class UnknownUIDException extends Exception {

    public UnknownUIDException(String message) {
        super(message);
    }
}
