package com.garberex.dicom.scu;

/**
 * A step of a running service request.
 */
public class SCUProgressEvent {

    private final String message;

    SCUProgressEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
