package com.ellerel.pacs.gateway.dcm4chee4.service.impl;

import com.ellerel.pacs.gateway.dcm4chee.dao.StudyDao;
import com.ellerel.pacs.gateway.dcm4chee.service.impl.StudyBaseService;
import com.ellerel.pacs.gateway.dcm4chee.utils.DataConverter;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadata;
import com.ellerel.pacs.gateway.sdk.utils.Constants;
import com.ellerel.pacs.gateway.sdk.utils.DataUtils;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * dcm4chee4 keeps a study's date and time as text in two columns (yyyyMMdd, HHmmss.SSS).
 */
public class StudyServiceImpl extends StudyBaseService {

    public StudyServiceImpl(StudyDao studyDao) {
        super(studyDao);
    }

    private static String text(Object value) {
        return DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(value));
    }

    /**
     * Columns 1 and 2 are the study date and time; the patient columns start at 3.
     */
    @Override
    protected StudyMetadata convertToMetadata(List<Object[]> daoResult) {
        Object[] first = daoResult.get(0);
        return DataConverter.convertStudyMetadata(daoResult, 3,
                DataUtils.parseStringToLocalDate(text(first[1]), Constants.PACS_DB_DATE_FORMATTER),
                DataUtils.parseStringToLocalTime(text(first[2]), Constants.PACS_DB_TIME_FORMATTER));
    }

    /**
     * Columns 8 and 9 are the study date and time, 12 the source AE; the accession number starts
     * the rest at 10.
     */
    @Override
    protected Collection<SearchResult> convertToSearchResult(List<Object[]> daoResult) {
        return DataConverter.mergeSourceAEs(daoResult, 12).stream().map(row -> DataConverter.convertSearchResult(row, 10,
                DataUtils.parseStringToLocalDate(text(row[8]), Constants.PACS_DB_DATE_FORMATTER),
                DataUtils.parseStringToLocalTime(text(row[9]), Constants.PACS_DB_TIME_FORMATTER),
                DataUtils.parseStringToLocalDateTime(text(row[8]), text(row[9]), Constants.PACS_DB_DATETIME_FORMATTER)))
                .collect(Collectors.toList());
    }
}
