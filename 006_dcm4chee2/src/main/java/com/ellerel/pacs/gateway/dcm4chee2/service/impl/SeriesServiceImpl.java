package com.ellerel.pacs.gateway.dcm4chee2.service.impl;

import com.ellerel.pacs.gateway.dcm4chee.dao.SeriesDao;
import com.ellerel.pacs.gateway.dcm4chee.service.impl.SeriesBaseService;
import com.ellerel.pacs.gateway.dcm4chee.utils.DataConverter;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.utils.DataUtils;

import java.util.List;

public class SeriesServiceImpl extends SeriesBaseService {

    public SeriesServiceImpl(SeriesDao seriesDao) {
        super(seriesDao);
    }

    /**
     * Each row is one instance of the series. Columns: 0 series uid, 1 modality, 2 description, 3
     * source AE, 4 SOP uid, 5 SOP class, 6 file path, 7 transfer syntax, 8 filesystem directory, 9
     * patient id, 10 patient name.
     */
    @Override
    protected SeriesMetadata convert(List<Object[]> daoResult, boolean includePatient) {
        SeriesMetadata result = includePatient ? new SeriesMetadataWithPatient() : new SeriesMetadata();
        Object[] first = daoResult.get(0);
        DataConverter.convertSeries(daoResult, 0, row -> result,
                row -> DataConverter.convertInstance(new InstanceMetadata(), row[4], row[5], row[8], row[6], row[7]));
        result.setId(first[0].toString());
        result.setModality(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(first[1])));
        result.setDescription(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(first[2])));
        result.setSourceAE(DataUtils.avoidNull(first[3]));
        if (includePatient) {
            ((SeriesMetadataWithPatient) result).setPatient(DataConverter.convertPatient(first[9], first[10]));
        }
        return result;
    }
}
