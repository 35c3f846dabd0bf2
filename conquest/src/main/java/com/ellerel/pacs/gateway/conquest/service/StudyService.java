/*
 * Declares study operations: searching with a form, loading one study's metadata with filter
 * controls, and fetching aggregate study counts.
 */
package com.ellerel.pacs.gateway.conquest.service;

import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadata;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;

import java.util.Collection;

public interface StudyService {

	public Collection<SearchResult> searchStudies(StudySearchForm form);

    public StudyMetadata getMetadata(String uid, boolean disableModalitiesFilter, int type);

	public StudyCountResult getStudyCounts();
}
