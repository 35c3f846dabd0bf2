package com.garberex.dicom.scu;

/**
 * A DICOM service request that failed on the network or at the peer.
 */
public class SCUException extends Exception {

    public SCUException(String message, Throwable cause) {
        super(message, cause);
    }
}
