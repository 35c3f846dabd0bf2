/*
 * Declares study operations: overall study counts, searching studies with a form, and fetching one
 * study's metadata by UID with a flag about the modalities filter.
 */
package com.ellerel.pacs.gateway.dcm4chee.service;

import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadata;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;

import java.util.Collection;

public interface StudyService {

    StudyCountResult getStudyCounts();

    Collection<SearchResult> searchStudies(StudySearchForm searchForm);

    StudyMetadata getStudyMetadata(String uid, boolean disableModalitiesFilter);

}
