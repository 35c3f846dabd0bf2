/*
 * Declares study access: searches with or without modalities, metadata rows by UID, counts as a
 * string-to-integer map, and recording a reviewer.
 */
package com.ellerel.pacs.gateway.pacsonecore.dao;

import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;

import java.util.List;
import java.util.Map;

public interface StudyDao {
    List<Object[]> searchWithModalities(StudySearchForm searchForm);

    List<Object[]> search(StudySearchForm searchForm);

    List<Object[]> getStudyMetadata(String studyUid, boolean disableFilter, int type);

    Map<String, Integer> getStudyCounts();

    void setReviewed(String studyUid, String reviewer);
}
