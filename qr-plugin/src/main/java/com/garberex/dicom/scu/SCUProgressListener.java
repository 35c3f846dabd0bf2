package com.garberex.dicom.scu;

/**
 * Told of each step of a running service request.
 */
public interface SCUProgressListener {

    void progress(SCUProgressEvent event);
}
