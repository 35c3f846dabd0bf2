package com.ellerel.pacs.gateway.pacsonecore.service;

import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;

import java.util.Collection;

/**
 * Represents service for fetching studies data.
 */
public interface StudyService {
    /**
     * Finds studies based on the form.
     * @param form search conditions
     * @param excludeModalities should exclude modalities
     * @return found studies.
     */
    Collection<SearchResult> searchStudies(StudySearchForm form, Boolean excludeModalities);

    /**
     * Gets study metadata.
     * @param uid is studyUid, seriesUid or instanceUid.
     * @param disableModalitiesFilter should exclude modalities.
     * @param type of uid: 1 - studyUID; 2 - seriesUID; 3 - instanceUI;
     * @return study metadata by provided uid and type.
     */
    Object getMetadata(String uid, boolean disableModalitiesFilter, int type);

    /**
     * Gets all studies count for number of days before.
     * @return studies object with count for each type (1, 3, 7, 30, 365, and any days).
     */
    StudyCountResult getStudyCounts();
}
