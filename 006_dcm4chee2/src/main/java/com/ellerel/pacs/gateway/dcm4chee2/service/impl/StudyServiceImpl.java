package com.ellerel.pacs.gateway.dcm4chee2.service.impl;

import com.ellerel.pacs.gateway.dcm4chee.dao.StudyDao;
import com.ellerel.pacs.gateway.dcm4chee.service.impl.StudyBaseService;
import com.ellerel.pacs.gateway.dcm4chee.utils.DataConverter;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadata;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.utils.Constants;
import com.ellerel.pacs.gateway.sdk.utils.DataUtils;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StudyServiceImpl extends StudyBaseService {

    public StudyServiceImpl(StudyDao studyDao) {
        super(studyDao);
    }

    private static LocalDateTime toLocalDateTime(Object date) {
        return date == null ? null : DataUtils.convertToLocalDateTime((Date) date);
    }

    /**
     * Rows are study/series/instance records ordered by series. Columns used: 0 study uid, 1 study
     * date-time, 2 patient id, 3 patient name, 5 series uid, 6 description, 7 modality, 8 source
     * AE, 9 SOP uid, 10 SOP class, 11 file path, 12 transfer syntax, 13 filesystem directory, 14
     * notes.
     */
    @Override
    protected StudyMetadata convertToMetadata(List<Object[]> daoResult) {
        StudyMetadataWithPatient result = new StudyMetadataWithPatient();
        Object[] first = daoResult.get(0);
        LocalDateTime dateTime = toLocalDateTime(first[1]);

        List<SeriesMetadata> series = DataConverter.convertSeries(daoResult, 5, row -> {
            SeriesMetadata seriesItem = new SeriesMetadata();
            seriesItem.setId(row[5].toString());
            seriesItem.setDescription(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[6])));
            seriesItem.setModality(DataUtils.avoidNull(row[7]));
            seriesItem.setSourceAE(DataUtils.avoidNull(row[8]));
            return seriesItem;
        }, row -> DataConverter.convertInstance(new InstanceMetadata(), row[9], row[10], row[13], row[11], row[12]));

        result.setUid(first[0].toString());
        result.setStudyDate(dateTime == null ? null : dateTime.toLocalDate());
        result.setStudyTime(dateTime == null ? null : dateTime.toLocalTime());
        result.setSourceAE(DataUtils.avoidNull(first[8]));
        result.setNotes((Integer) first[14]);
        result.setCount(series.size());
        result.setSeries(series);
        result.setPatient(DataConverter.convertPatient(first[2], first[3]));
        return result;
    }

    /**
     * Columns: 0 study pk, 1 uid, 2 study ID, 3 patient id, 4 patient name, 5 birth date, 6
     * modalities, 7 description, 8 study date-time, 9 accession number, 10 referring physician, 11
     * source AE, 12 notes, 13 sex, 14 created time. The query gives a row per source AE of a
     * study; rows of one study become one result with the source AEs joined by "\".
     */
    @Override
    protected Collection<SearchResult> convertToSearchResult(List<Object[]> daoResult) {
        Map<Object, Object[]> studies = new LinkedHashMap<>();
        for (Object[] row : daoResult) {
            Object[] study = studies.putIfAbsent(row[0], row);
            if (study != null && row[11] != null) {
                study[11] = study[11] == null ? row[11] : study[11] + "\\" + row[11];
            }
        }

        return studies.values().stream().map(row -> {
            LocalDateTime dateTime = toLocalDateTime(row[8]);
            return new SearchResult(
                    row[1].toString(),
                    DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[2])),
                    DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[3])),
                    DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[4])),
                    DataUtils.parseStringToLocalDate(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[5])), Constants.PACS_DB_DATE_FORMATTER),
                    DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[13])),
                    DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[6])),
                    DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[7])),
                    dateTime == null ? null : dateTime.toLocalDate(),
                    dateTime == null ? null : dateTime.toLocalTime(),
                    (Integer) row[12],
                    dateTime,
                    null,
                    DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[9])),
                    DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[10])),
                    null,
                    DataUtils.avoidNull(row[11]),
                    toLocalDateTime(row[14]));
        }).collect(Collectors.toList());
    }
}
