package com.ellerel.pacs.gateway.sdk;

import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;

import java.util.Collection;

/**
 * Gateway operations against a PACS. Most lookups return Object, so callers must know or check the
 * concrete type before using it. The Boolean flags are boxed and can therefore be passed as null.
 */
public interface Pacs {

    /**
     * Fetches the study with the given UID.
     */
    void fetchStudy(String uid);

    /**
     * Results come back as SearchResult rows, whose fields are public and final.
     */
    Collection<SearchResult> getSearchResults(StudySearchForm form);

    /**
     * Takes no filter; every count comes back in one StudyCountResult.
     */
    StudyCountResult getStudyCounts();

    /**
     * @param instanceUid  Instance-UID
     * @param json         whether the result must be in JSON format
     * @param fillPareents whether parents of the instance (serie, study) should be added to the result
     */
    Object getInstanceMetadata(String instanceUid, Boolean json, Boolean fillPareents);

    /**
     * @param SeriesUID Series-UID
     * @param json      whether the result must be in JSON format
     */
    Object getSeriesMetadata(String SeriesUID, Boolean json);

    /**
     * @param studyUID Study-UID
     * @param json     whether the result must be in JSON format
     * @param full     whether the result must be of the full format
     * @param extras   addition what must be returned
     */
    Object getStudyMetadata(String studyUID, Boolean json, Boolean full, int extras);

    /**
     * @param fileRefPkInstanceUid Instance-UID
     */
    Object getStudyPkUidByFileRefPkInstanceUid(String fileRefPkInstanceUid);

    /**
     * @param instanceUid Instance-UID
     */
    Object getFileRefPkInstanceUidByInstanceUid(String instanceUid);

    /**
     * Returns the instance uid by the file reference pk instance uid.
     *
     * @param fileRefPkInstanceUid
     * @return The uid's.
     */
    Object getInstanceUidByFileRefPkInstanceUid(String fileRefPkInstanceUid);

    /**
     * Returns the series pk uid reference by the series uid.
     *
     * @param seriesUid
     * @return The uid's.
     */
    Object getSeriesPkUidBySeriesUid(String seriesUid);

    /**
     * Gets the series pk uids by the study pk uid.
     *
     * @param studyPkUid
     * @return The uid's.
     */
    Object getSeriesPksUidsByStudyPkUid(String studyPkUid);

}
