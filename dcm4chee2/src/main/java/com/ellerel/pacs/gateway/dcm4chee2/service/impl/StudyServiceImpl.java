package com.ellerel.pacs.gateway.dcm4chee2.service.impl;

import com.ellerel.pacs.gateway.dcm4chee.dao.StudyDao;
import com.ellerel.pacs.gateway.dcm4chee.service.impl.StudyBaseService;
import com.ellerel.pacs.gateway.dcm4chee.utils.DataConverter;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadata;
import com.ellerel.pacs.gateway.sdk.utils.DataUtils;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * dcm4chee2 keeps a study's date and time in one timestamp column, study.study_datetime.
 */
public class StudyServiceImpl extends StudyBaseService {

    public StudyServiceImpl(StudyDao studyDao) {
        super(studyDao);
    }

    private static LocalDateTime toLocalDateTime(Object date) {
        return date == null ? null : DataUtils.convertToLocalDateTime((Date) date);
    }

    /**
     * Column 1 is the study date-time; the patient columns start at 2.
     */
    @Override
    protected StudyMetadata convertToMetadata(List<Object[]> daoResult) {
        LocalDateTime dateTime = toLocalDateTime(daoResult.get(0)[1]);
        return DataConverter.convertStudyMetadata(daoResult, 2,
                dateTime == null ? null : dateTime.toLocalDate(), dateTime == null ? null : dateTime.toLocalTime());
    }

    /**
     * Column 8 is the study date-time, 11 the source AE; the accession number starts the rest at 9.
     */
    @Override
    protected Collection<SearchResult> convertToSearchResult(List<Object[]> daoResult) {
        return DataConverter.mergeSourceAEs(daoResult, 11).stream().map(row -> {
            LocalDateTime dateTime = toLocalDateTime(row[8]);
            return DataConverter.convertSearchResult(row, 9,
                    dateTime == null ? null : dateTime.toLocalDate(), dateTime == null ? null : dateTime.toLocalTime(), dateTime);
        }).collect(Collectors.toList());
    }
}
