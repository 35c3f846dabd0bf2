package com.ellerel.pacs.gateway.dcm4chee.dao;

import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;

import java.util.List;
import java.util.Map;

public interface StudyDao {

    /**
     * The JPA base fills the keys d1, d3, w1, m1, y1 and any.
     */
    Map<String, Integer> getStudyCounts();

    /**
     * The JPA base limits a positive rowCount to rowCount + 1 rows, and otherwise returns every
     * match.
     */
    List<Object[]> search( StudySearchForm form );

    /**
     * @return number of columns of query result ({@link #search(StudySearchForm)}
     */
    int getStudiesSearchColumnCount();

    List<Object[]> getStudyMetadata(String studyUid, boolean disableModalitiesFilter);

    /**
     * @return number of columns of query result ({@link #getStudyMetadata(String, boolean)}
     */
    int getMetadataColumnCount();

    List<Object[]> getSeriesDataOfStudy(Integer pk);
}
