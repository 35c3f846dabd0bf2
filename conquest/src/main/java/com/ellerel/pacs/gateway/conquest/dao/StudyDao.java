/*
 * Contract for study queries: a filtered search, metadata looked up by study, series or instance
 * UID, and counts of studies by age.
 */
package com.ellerel.pacs.gateway.conquest.dao;

import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

public interface StudyDao {

	void setEntityManager(EntityManager em);

	List<Object[]> search(StudySearchForm searchForm);

	List<Object[]> getStudyMetadata(String uid, boolean disableModalitiesFilter, int type);

	Map<String, Integer> getStudyCounts();

}
