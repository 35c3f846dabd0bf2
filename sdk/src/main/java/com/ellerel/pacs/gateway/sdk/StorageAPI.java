package com.ellerel.pacs.gateway.sdk;

import com.ellerel.pacs.gateway.sdk.model.ExtraParameters;

import java.io.InputStream;

/**
 * Storage of the plug-in API: stores one DICOM object read from the stream.
 */
public interface StorageAPI {

    void store(InputStream imageInputStream);

    default void store(InputStream imageInputStream, ExtraParameters extraParameters) {
        store(imageInputStream);
    }
}
