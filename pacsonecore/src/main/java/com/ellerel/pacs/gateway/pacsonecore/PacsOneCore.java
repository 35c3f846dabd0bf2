/*
 * Implements the Pacs gateway by handing study, series and instance queries to service objects,
 * each built lazily on first use from the shared connection and converter fields. Both fields must
 * be set before a getter first builds a service, because each service receives whatever values
 * they hold at that moment and later reassignment does not reach it. The four UID-mapping methods
 * between instances, series and file references run no query: they wrap the argument, unchanged,
 * in a single-entry map under a fixed key.
 */
package com.ellerel.pacs.gateway.pacsonecore;

import com.ellerel.pacs.gateway.pacsonecore.service.InstanceService;
import com.ellerel.pacs.gateway.pacsonecore.service.SeriesService;
import com.ellerel.pacs.gateway.pacsonecore.service.StudyService;
import com.ellerel.pacs.gateway.pacsonecore.service.impl.InstanceServiceImpl;
import com.ellerel.pacs.gateway.pacsonecore.service.impl.SeriesServiceImpl;
import com.ellerel.pacs.gateway.pacsonecore.service.impl.StudyServiceImpl;
import com.ellerel.pacs.gateway.pacsonecore.utils.ConnectionManager;
import com.ellerel.pacs.gateway.pacsonecore.utils.DataConverter;
import com.ellerel.pacs.gateway.sdk.Pacs;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PacsOneCore implements Pacs {
    public StudyService studyService;

    public InstanceService instanceService;

    public SeriesService seriesService;

    public ConnectionManager connection;

    public DataConverter converter;

    /**
     * Passed as-is to every study search; defaults to false, so modalities are included unless a
     * caller sets it.
     */
    public Boolean excludeModalities = false;

    /**
     * Builds the service only when the field is still null, so later calls get the same object,
     * and a service assigned to the public field beforehand is used instead of a new one.
     */
    public SeriesService getSeriesService() {
        if (seriesService == null) {
            seriesService = new SeriesServiceImpl(connection, converter);
        }
        return seriesService;
    }

    public StudyService getStudyService() {
        if (studyService == null) {
            studyService = new StudyServiceImpl(connection, converter);
        }
        return studyService;
    }

    public InstanceService getInstanceService() {
        if (instanceService == null) {
            instanceService = new InstanceServiceImpl(connection, converter);
        }
        return instanceService;
    }

    @Override
    public void fetchStudy(String studyUid) {
    }

    @Override
    public Collection<SearchResult> getSearchResults(StudySearchForm searchForm) {
        // Each search reads excludeModalities at call time, so changing the field affects the next
        // search.
        return getStudyService().searchStudies(searchForm, excludeModalities);
    }

    @Override
    public StudyCountResult getStudyCounts() {
        return getStudyService().getStudyCounts();
    }

    @Override
    public Object getInstanceMetadata(String instancePkUid, Boolean includePatient, Boolean fromCache) {
        return getInstanceService().getMetadata(instancePkUid, includePatient);
    }

    @Override
    public Object getSeriesMetadata(String seriesPkUid, Boolean fromCache) {
        return getSeriesService().getMetadata(seriesPkUid);
    }

    @Override
    public Object getStudyMetadata(String uid, Boolean disableFilter, Boolean fromCache, int type) {
        return getStudyService().getMetadata(uid, disableFilter, type);
    }

    @Override
    public Object getStudyPkUidByFileRefPkInstanceUid(String instanceUidFileRefPK) {
        return getInstanceService().getStudyUidByInstanceUid(instanceUidFileRefPK);
    }

    // The UID itself is used as the key here, so it is returned unchanged.
    @Override
    public Object getFileRefPkInstanceUidByInstanceUid(String instanceUid) {
        // Only null is rejected here; an empty string passes and comes back as the value, unlike
        // the series variant below.
        if (instanceUid == null) throw new IllegalArgumentException("Illegal instance instanceUid argument.");

        Map<String, String> result = new HashMap<>();
        // For example, "1.2.3" yields a map with the single entry imagePk=1.2.3.
        result.put("imagePk", instanceUid);
        return result;
    }

    @Override
    public Object getInstanceUidByFileRefPkInstanceUid(String fileRefPkInstanceUid) {
        // Mirrors the method above with the key imageUid, so "1.2.3" yields imageUid=1.2.3; empty
        // strings are accepted.
        if (fileRefPkInstanceUid == null) throw new IllegalArgumentException("Illegal instance fileRefPkInstanceUid argument.");

        Map<String, String> result = new HashMap<>();
        result.put("imageUid", fileRefPkInstanceUid);
        return result;
    }

    @Override
    public Object getSeriesPkUidBySeriesUid(String seriesUid) {
        // Stricter than the instance variants: both null and empty strings throw before any map is
        // built.
        if (seriesUid == null || seriesUid.isEmpty()) throw new IllegalArgumentException("Illegal series uid argument.");

        Map<String, String> result = new HashMap<>();
        result.put("seriesPk", seriesUid);
        return result;
    }

    @Override
    public Object getSeriesPksUidsByStudyPkUid(String studyPkUid) {
        return getSeriesService().getSeriesPksByStudy(studyPkUid);
    }
}
