package com.ellerel.pacs.gateway.sdk;

import com.ellerel.pacs.gateway.sdk.model.ExtraParameters;

import java.io.InputStream;
import java.nio.file.Path;

/**
 * Image access of the plug-in API: the file of an image, named by its study, series and SOP
 * instance UIDs.
 */
public interface ImageAPI {

    Path getImagePath(String studyUid, String seriesUid, String imageUid);

    default Path getImagePath(String studyUid, String seriesUid, String imageUid, ExtraParameters extraParameters) {
        return getImagePath(studyUid, seriesUid, imageUid);
    }

    InputStream getImageInputStream(String studyUid, String seriesUid, String imageUid);

    default InputStream getImageInputStream(String studyUid, String seriesUid, String imageUid, ExtraParameters extraParameters) {
        return getImageInputStream(studyUid, seriesUid, imageUid);
    }
}
