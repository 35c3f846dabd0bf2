/*
 * Declares series lookups: metadata by series UID, the series UIDs of a study, and a series
 * primary key by UID.
 */
package com.ellerel.pacs.gateway.dcm4chee.service;

import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;

import java.util.HashMap;
import java.util.Map;

public interface SeriesService {

     SeriesMetadata getMetadata(String seriesUid);

    Map<String, Object> getSeriesUidsByStudyUid(String studyUid);
    
    HashMap<String, String> getSeriesPkByIuid(String seriesIuid);

}
