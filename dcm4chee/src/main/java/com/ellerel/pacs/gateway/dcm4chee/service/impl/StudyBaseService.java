/*
 * Implements the study operations over a StudyDao and delegates row-to-object conversion to two
 * abstract methods that subclasses supply. A search runs the DAO query, then the
 * fillSearchResultsWithSeriesData hook, then convertToSearchResult. All three steps work on the
 * same list of rows, so a subclass can enrich rows in place before they are converted. Metadata
 * lookups and non-empty searches log their duration.
 */
package com.ellerel.pacs.gateway.dcm4chee.service.impl;

import com.ellerel.pacs.gateway.dcm4chee.dao.StudyDao;
import com.ellerel.pacs.gateway.dcm4chee.service.StudyService;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadata;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base study dcm4chee service class.
 *
 */
public abstract class StudyBaseService implements StudyService {
    private static final Logger LOG = LoggerFactory.getLogger(StudyBaseService.class);
    /**
     * Set by the constructor and shared with subclasses.
     */
    protected StudyDao studyDao;

    /**
     * Constructor.
     *
     * @param studyDao data access object
     */
    public StudyBaseService(StudyDao studyDao) {
        this.studyDao = studyDao;
    }

    /**
     * Converts dao result to the <code>StudyMetadata</code>
     *
     * @param daoResult dao studies list collection
     * @return <code>StudyMetadata</code>
     */
    protected abstract StudyMetadata convertToMetadata(List<Object[]> daoResult);

    /**
     * Converts dao result to the <code>Collection<SearchResult></code>
     *
     * @param daoResult dao studies list collection
     * @return <code>Collection<SearchResult></code>
     */
    protected abstract Collection<SearchResult> convertToSearchResult(List<Object[]> daoResult);

    @Override
    public StudyCountResult getStudyCounts() {
        // The DAO map is read by the six keys d1, d3, w1, m1, y1 and any, passed to
        // StudyCountResult in that order; Map.get yields null for any key the DAO leaves out.
        Map<String, Integer> result =  studyDao.getStudyCounts();
        return new StudyCountResult(
            result.get("d1"),
            result.get("d3"),
            result.get("w1"),
            result.get("m1"),
            result.get("y1"),
            result.get("any")
        );
    }

    @Override
    public StudyMetadata getStudyMetadata(String studyUid, boolean disableModalitiesFilter) {
        long start = System.currentTimeMillis();
        StudyMetadata result = null;
        if (studyUid == null || studyUid.isEmpty()) {
            throw new IllegalArgumentException("Illegal study uid argument.");
        }

        // The flag is handed to the DAO unchanged, and this class does no filtering of its own.
        List<Object[]> daoResults = studyDao.getStudyMetadata(studyUid, disableModalitiesFilter);
        // A null or empty row list means no such study and ends in a RuntimeException, so
        // convertToMetadata always receives at least one row.
        if (daoResults != null && !daoResults.isEmpty()) {
            result = convertToMetadata(daoResults);
        } else {
            throw new RuntimeException(String.format("Study with uid <%s> does not exist.", studyUid));
        }
        LOG.info("Get study metadata new service duration {} ms", (System.currentTimeMillis() - start));

        return result;
    }

    @Override
    public Collection<SearchResult> searchStudies(StudySearchForm searchForm) {
        long start = System.currentTimeMillis();
        Collection<SearchResult> result = new ArrayList<>();
        List<Object[]> daoResult = studyDao.search(searchForm);
        // With no rows the method returns an empty list early, which skips the hook, the
        // conversion and the duration log.
        if (daoResult == null || daoResult.size() == 0) {
            return result;
        }

        // Must run before conversion, because the hook works on the raw rows and
        // convertToSearchResult sees whatever it changed.
        fillSearchResultsWithSeriesData(daoResult);

        result = convertToSearchResult(daoResult);

        LOG.info("Search studies service method duration {} ms", (System.currentTimeMillis() - start));
        return result;
    }

    /**
     * Fill search studies data with series data.
     * Base class implementation does nothing.
     *
     * @param searchData search studies data
     */
    protected void fillSearchResultsWithSeriesData(List<Object[]> searchData) {

    }
}
