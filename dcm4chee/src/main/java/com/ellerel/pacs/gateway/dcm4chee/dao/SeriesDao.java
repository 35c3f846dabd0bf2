package com.ellerel.pacs.gateway.dcm4chee.dao;

import java.util.List;

public interface SeriesDao {

    /**
     * The JPA base leaves out KO and PR series, but keeps series whose modality is null.
     */
    List<String> getSeriesUidsByStudyUid(String studyUid);

    Integer getSeriesPkByIuid(String seriesIuid);

    List<Object[]> getMetadata(String uid);

    /**
     * @return number of columns of query result ({@link #getMetadata(String)}
     */
    int getMetadataColumnCount();

}
