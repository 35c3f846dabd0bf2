package com.ellerel.pacs.gateway.pacsonecore.service.impl;

import com.ellerel.pacs.gateway.pacsonecore.dao.SeriesDao;
import com.ellerel.pacs.gateway.pacsonecore.dao.hibernate.SeriesDaoHibernate;
import com.ellerel.pacs.gateway.pacsonecore.service.SeriesService;
import com.ellerel.pacs.gateway.pacsonecore.utils.ConnectionManager;
import com.ellerel.pacs.gateway.pacsonecore.utils.DataConverter;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadataWithPatient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link SeriesService} for getting studies series data.
 */
public class SeriesServiceImpl implements SeriesService {
    private final Logger LOG = LoggerFactory.getLogger(SeriesServiceImpl.class);

    /* Injected series entity for performing actions on its data.*/
    public SeriesDao seriesDao;

    /* Injected PACS db and utils to work with it.*/
    private DataConverter dataConverter;
    public ConnectionManager connection;

    /**
     * Constructor to create series service.
     * @param connection is PACS db connection manager.
     * @param dc is utility for converting retrieved data to object.
     */
    public SeriesServiceImpl(ConnectionManager connection, DataConverter dc) {
        this.connection = connection;
        this.dataConverter = dc;
    }

    /**
     * @return series data access for performing actions on table data.
     */
    public SeriesDao getSeriesDao() {
        // Builds the DAO on first use from the constructor's connection. A DAO already assigned to
        // the public field is kept instead.
        if (seriesDao == null) {
            seriesDao = new SeriesDaoHibernate(connection);
        }

        return seriesDao;
    }

    /**
     * @param seriesUid uid of series to collect metadata.
     * @return metadata object of this series, or throws exception if series not been found.
     */
    @Override
    public Object getMetadata(String seriesUid) {
        if (seriesUid == null || seriesUid.isEmpty()) {
            throw new IllegalArgumentException("Illegal series uid argument.");
        }
        // Both timers stay 0 when INFO is off. They are only read inside the same isInfoEnabled
        // checks, so no bogus duration is logged.
        long startTime = 0, startTimeLog = 0;
        if (LOG.isInfoEnabled()) {
            startTimeLog = System.currentTimeMillis();
        }
        List<Object[]> series;

        /* Get series that matches provided UID.*/
        try {
            series = getSeriesDao().getMetadata(seriesUid);
            if (LOG.isInfoEnabled()) {
                startTime = System.currentTimeMillis();
                // The first log line covers only the DAO call.
                LOG.info("Get series metadata service dao call duration {} ms", startTime - startTimeLog);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        /* Throw exception when not found.*/
        if (series == null || series.isEmpty()) {
            throw new RuntimeException("Series with UID " + seriesUid + " does not exist.");
        }

        /* Parse data to object and return it.*/
        SeriesMetadataWithPatient metadata;
        try {
            metadata = dataConverter.convertToSeries(series);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (LOG.isInfoEnabled()) {
            // This line measures from before the DAO call, so it includes conversion time. It uses
            // the same text as the DAO-only line above, so only their order tells them apart.
            LOG.info("Get series metadata service dao call duration {} ms", System.currentTimeMillis() - startTimeLog);
        }
        return metadata;
    }

    /**
     * @param studyUid to get all its series keys.
     * @return object with list of its series keys.
     */
    @Override
    public Object getSeriesPksByStudy(String studyUid) {
        if (studyUid == null || studyUid.isEmpty()) {
            throw new IllegalArgumentException("Illegal study uid argument.");
        }

        Map<String, Object> result = new HashMap<>();
        List<String> series;

        /* Get all series ids of study.*/
        try {
            series = getSeriesDao().getSeriesPksByStudy(studyUid);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        /* If found put found ids to object.*/
        if (series == null || series.isEmpty()) {
            // With no series the map is empty and has no "uids" key. Callers must expect the key
            // to be missing rather than an empty list.
            return result;
        }

        result.put("uids", series);

        return result;
    }
}
