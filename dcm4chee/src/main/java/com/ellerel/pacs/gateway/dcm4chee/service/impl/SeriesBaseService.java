/*
 * Implements the series lookups over a SeriesDao and leaves the mapping of DAO rows to
 * SeriesMetadata to a subclass's convert. The UID list lookup handles missing input softly by
 * returning an empty map. The primary-key and metadata lookups throw on a missing argument
 * instead. getMetadata also logs how long a successful call took.
 */
package com.ellerel.pacs.gateway.dcm4chee.service.impl;

import com.ellerel.pacs.gateway.dcm4chee.dao.SeriesDao;
import com.ellerel.pacs.gateway.dcm4chee.service.SeriesService;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for series services.
 *
 */
public abstract class SeriesBaseService implements SeriesService {
    private static final Logger LOG = LoggerFactory.getLogger(SeriesBaseService.class);
    /**
     * Assigned by the constructor and shared with subclasses.
     */
    protected SeriesDao seriesDao;

    /**
     * Constructor.
     *
     * @param seriesDao data access object
     */
    public SeriesBaseService(SeriesDao seriesDao) {
        this.seriesDao = seriesDao;
    }

    /**
     * Converts dao result to the <code>SeriesMetadata</code>
     *
     * @param seriesData Series data has series related information,  along with its patient and its study
     * @return <code>SeriesMetadata</code>
     */
    protected abstract SeriesMetadata convert(List<Object[]> seriesData, boolean includePatient);

    @Override
    public Map<String, Object> getSeriesUidsByStudyUid(String studyUid) {
        Map<String, Object> result = new HashMap<>();
        // A null or empty study UID raises no exception: callers get an empty map, the same result
        // as a study with no series.
        if (studyUid == null || studyUid.isEmpty()) {
            return result;
        }
        List<String> uids = seriesDao.getSeriesUidsByStudyUid(studyUid);
        // The uids key is added only for a non-empty list, so callers must read its absence as no
        // series.
        if (uids != null && !uids.isEmpty()) {
            result.put("uids", uids);
        }
        return result;
    }      
    
    @Override
    public HashMap<String, String> getSeriesPkByIuid(String seriesIuid) {
        HashMap<String, String> result = new HashMap<>();
        if (seriesIuid == null) {
            throw new IllegalArgumentException("Illegal series iuid argument.");
        }
        Integer pk = seriesDao.getSeriesPkByIuid(seriesIuid);
        // As with instances, the seriesPk key is always present and maps to null when the DAO
        // finds no row.
        if (pk != null) {
            result.put("seriesPk", Integer.toString(pk));
        } else {
            result.put("seriesPk", null);
        }
        return result;
    }
    
    @Override
    public SeriesMetadata getMetadata(String seriesUid) {
        // Start time for the duration log, which is reached only on success because both failure
        // branches throw first.
        long start = System.currentTimeMillis();
        SeriesMetadata result = null;
        if (seriesUid == null || seriesUid.isEmpty()) {
            throw new IllegalArgumentException("Illegal series uid argument.");
        }

        List<Object[]> series = seriesDao.getMetadata(seriesUid);
        if (series != null && !series.isEmpty()) {
            // This path always converts with includePatient set to true.
            result = convert(series, true);
        } else {
            throw new RuntimeException(String.format("Series with uid <%s> does not exist.", seriesUid));
        }
        LOG.info("Get series metadata service duration {} ms", (System.currentTimeMillis() - start));
        return result;
    }

}
