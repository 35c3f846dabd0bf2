package com.ellerel.pacs.gateway.pacsonecore.service;

/**
 * Represents service for fetching data about series.
 */
public interface SeriesService {
    /**
     * @param seriesUid uid of series to collect metadata.
     * @return metadata object of this series, or throws exception if series not been found.
     */
    Object getMetadata(String seriesUid);

    /**
     * @param studyUid to get all its series keys.
     * @return object with list of its series keys.
     */
    Object getSeriesPksByStudy(String studyUid);
}
