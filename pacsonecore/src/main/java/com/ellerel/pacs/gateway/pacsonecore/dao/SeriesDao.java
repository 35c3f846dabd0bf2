/*
 * Declares series lookups returning raw metadata rows or the series keys of a study.
 */
package com.ellerel.pacs.gateway.pacsonecore.dao;

import java.util.List;

public interface SeriesDao {
    List<Object[]> getMetadata(String seriesUid);

    List<String> getSeriesPksByStudy(String studyUid);
}
