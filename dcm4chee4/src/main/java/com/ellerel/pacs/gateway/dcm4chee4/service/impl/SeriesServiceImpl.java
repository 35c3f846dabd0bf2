/*
 * Supplies the dcm4chee4 row conversion for SeriesBaseService, which is built on the given
 * SeriesDao. convert hands the rows and the includePatient flag unchanged to
 * DataConverter.convertSeriesMetadata, so the DAO's row layout must fit that helper.
 */
package com.ellerel.pacs.gateway.dcm4chee4.service.impl;

import com.ellerel.pacs.gateway.dcm4chee.dao.SeriesDao;
import com.ellerel.pacs.gateway.dcm4chee.service.impl.SeriesBaseService;
import com.ellerel.pacs.gateway.dcm4chee.utils.DataConverter;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;

import java.util.List;

public class SeriesServiceImpl extends SeriesBaseService {

    public SeriesServiceImpl(SeriesDao seriesDao) {
        super(seriesDao);
    }

    /**
     * The filesystem root of each file is its filesystem's fs_uri, a file: URI.
     */
    @Override
    protected SeriesMetadata convert(List<Object[]> daoResult, boolean includePatient) {
        return DataConverter.convertSeriesMetadata(daoResult, includePatient);
    }
}
