package com.ellerel.pacs.gateway.pacsonecore.service.impl;

import com.ellerel.pacs.gateway.pacsonecore.dao.StudyDao;
import com.ellerel.pacs.gateway.pacsonecore.dao.hibernate.StudyDaoHibernate;
import com.ellerel.pacs.gateway.pacsonecore.service.StudyService;
import com.ellerel.pacs.gateway.pacsonecore.utils.ConnectionManager;
import com.ellerel.pacs.gateway.pacsonecore.utils.DataConverter;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadata;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link StudyService} for gettings studies data.
 */
public class StudyServiceImpl implements StudyService {
    private final Logger LOG = LoggerFactory.getLogger(StudyServiceImpl.class);

    /* Injected study entity data access.*/
    public StudyDao studyDao;

    /* Injected PACS db and utils to work with it.*/
    private DataConverter dataConverter;
    public ConnectionManager connection;

    /**
     * Constructor to create services.
     * @param connection is PACS db connection manager.
     * @param dc is utility for converting retrieved data to object.
     */
    public StudyServiceImpl(ConnectionManager connection, DataConverter dc) {
        this.connection = connection;
        this.dataConverter = dc;
    }

    /**
     * @return study data access to perform study actions.
     */
    public StudyDao getStudyDao() {
        if (studyDao == null) {
            // Builds the DAO on first use from the constructor's connection. A DAO already
            // assigned to the public field is kept instead.
            studyDao = new StudyDaoHibernate(connection);
        }

        return studyDao;
    }
    /**
     * Finds studies based on the form.
     * @param form search conditions
     * @param excludeModalities should exclude modalities
     * @return found studies.
     */
    @Override
    public Collection<SearchResult> searchStudies(StudySearchForm form, Boolean excludeModalities) {
        List<Object[]> queryResult;

        /* Perform search.*/
        try {
            // A null excludeModalities fails on unboxing. The NullPointerException is inside the
            // try, so it comes out wrapped in a RuntimeException. True calls search and false
            // calls searchWithModalities.
            if (excludeModalities) {
                queryResult = getStudyDao().search(form);
            }
            else {
                queryResult = getStudyDao().searchWithModalities(form);
            }

            /* Parse returned data to search object.*/
            Collection<SearchResult> result = dataConverter.convertQueryResultToSearchResult(queryResult);

            return result;
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets study meta data by its three different uid values in a table.
     * @param uid is studyUid, seriesUid or instanceUid.
     * @param disableModalitiesFilter should exclude modalities.
     * @param type of uid: 1 - studyUID; 2 - seriesUID; 3 - instanceUI;
     * @return study metadata by provided uid and type.
     */
    @Override
    public Object getMetadata(String uid, boolean disableModalitiesFilter, int type) {

        if (uid == null || uid.isEmpty()) {
            throw new IllegalArgumentException("Illegal study uid argument.");
        }

        // startTime is taken before the DAO call and startTimeLog after it. The final log line
        // therefore measures from startTime and includes conversion and the reviewed update.
        long startTime = 0, startTimeLog = 0;
        if (LOG.isInfoEnabled()) {
            startTime = System.currentTimeMillis();
        }
        List<Object[]> daoResults;

        /* Get all of study data by its UID.*/
        try {
            daoResults = getStudyDao().getStudyMetadata(uid, disableModalitiesFilter, type);
            if (LOG.isInfoEnabled()) {
                startTimeLog = System.currentTimeMillis();
                LOG.info("Get study metadata new service dao call duration {} ms", startTimeLog - startTime);
            }
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }

        /* Throw exception when data not found.*/
        if (daoResults == null || daoResults.isEmpty()) {
            // Only types 2 and 3 get their own message. Any other type value is reported as a
            // study UID.
            if (type == 2) {
                throw new RuntimeException("Study with Series UID " + uid + " does not exist.");
            }
            else if (type == 3) {
                throw new RuntimeException("Study with Instance UID " + uid + " does not exist.");
            } else {
                throw new RuntimeException("Study with UID " + uid + " does not exist.");
            }
        }

        StudyMetadata result;
        try {
            /* Parse retrieved data to study object.*/
            result = dataConverter.convertToStudyMetadata(daoResults);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        /* Make study as reviewed.*/
        if (type != 2 && type != 3 && result.getReviewed().isEmpty() && connection.dbSettings != null) {
            getStudyDao().setReviewed(result.getUid(), connection.dbSettings.getDatabaseUser());
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("Get study metadata new service duration {} ms", System.currentTimeMillis() - startTime);
        }

        return result;
    }

    /**
     * Gets all studies count for number of days before.
     * @return studies object with count for each type (1, 3, 7, 30, 365, and any days).
     */
    @Override
    public StudyCountResult getStudyCounts() {
        // Stays null when the DAO returns no map. The caller then receives null rather than zero
        // counts.
        StudyCountResult data = null;
        Map<String, Integer> result;

        /* Get studies count for each day count.*/
        try {
            result = getStudyDao().getStudyCounts();

            /* Form data to object format.*/
            if (result != null) {
                // Keys d1, d3, w1, m1, y1 and any map to the 1, 3, 7, 30, 365 and any-day counts.
                // A missing key passes null to the constructor.
                data = new StudyCountResult(result.get("d1"),result.get("d3"),
                        result.get("w1"),result.get("m1"),result.get("y1"),result.get("any"));
            }
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }

        return data;
    }
}
