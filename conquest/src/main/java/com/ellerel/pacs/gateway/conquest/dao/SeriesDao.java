/*
 * Contract for series lookups: per-instance metadata rows, and the series UIDs that belong to a
 * study.
 */
package com.ellerel.pacs.gateway.conquest.dao;

import java.util.List;

import javax.persistence.EntityManager;

public interface SeriesDao {

	void setEntityManager(EntityManager em);

	List<Object[]> getMetadata(String seriesUid);

	List<String> getSeriesPksByStudy(String studyUid);

}
