package com.ellerel.pacs.gateway.dcm4chee.utils;

import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.Patient;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadata;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.utils.Constants;
import com.ellerel.pacs.gateway.sdk.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Conversions that the dcm4chee2 and dcm4chee4 services share: both keep a file's path relative to
 * the root of its filesystem and the patient name as one DICOM person name, and their queries
 * select the same columns but for the study date, which dcm4chee2 keeps in one column and
 * dcm4chee4 in two.
 */
public class DataConverter {

    /**
     * Study metadata rows, ordered by series, whose columns from "from" on are: patient id,
     * patient name, birth date, series uid, description, modality, source AE, SOP uid, SOP class,
     * file path, transfer syntax, filesystem root, notes. Column 0 is the study uid.
     */
    public static StudyMetadata convertStudyMetadata(List<Object[]> rows, int from, Object studyDate, Object studyTime) {
        Object[] first = rows.get(0);
        List<SeriesMetadata> series = convertSeries(rows, from + 3, row -> {
            SeriesMetadata seriesItem = new SeriesMetadata();
            seriesItem.setId(row[from + 3].toString());
            seriesItem.setDescription(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[from + 4])));
            seriesItem.setModality(DataUtils.avoidNull(row[from + 5]));
            seriesItem.setSourceAE(DataUtils.avoidNull(row[from + 6]));
            return seriesItem;
        }, row -> convertInstance(new InstanceMetadata(), row[from + 7], row[from + 8], row[from + 11], row[from + 9], row[from + 10]));

        StudyMetadataWithPatient result = new StudyMetadataWithPatient();
        result.setUid(first[0].toString());
        result.setStudyDate(studyDate);
        result.setStudyTime(studyTime);
        result.setSourceAE(DataUtils.avoidNull(first[from + 6]));
        result.setNotes((Integer) first[from + 12]);
        result.setCount(series.size());
        result.setSeries(series);
        result.setPatient(convertPatient(first[from], first[from + 1]));
        return result;
    }

    /**
     * Rows of one series' instances. Columns: 0 series uid, 1 modality, 2 description, 3 source
     * AE, 4 SOP uid, 5 SOP class, 6 file path, 7 transfer syntax, 8 filesystem root, 9 patient id,
     * 10 patient name.
     */
    public static SeriesMetadata convertSeriesMetadata(List<Object[]> rows, boolean includePatient) {
        SeriesMetadata result = includePatient ? new SeriesMetadataWithPatient() : new SeriesMetadata();
        Object[] first = rows.get(0);
        List<InstanceMetadata> instances = rows.stream()
                .map(row -> convertInstance(new InstanceMetadata(), row[4], row[5], row[8], row[6], row[7]))
                .collect(Collectors.toList());
        result.setInstances(instances);
        result.setCount(instances.size());
        result.setId(first[0].toString());
        result.setModality(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(first[1])));
        result.setDescription(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(first[2])));
        result.setSourceAE(DataUtils.avoidNull(first[3]));
        if (includePatient) {
            ((SeriesMetadataWithPatient) result).setPatient(convertPatient(first[9], first[10]));
        }
        return result;
    }

    /**
     * The search query gives a row per source AE of a study. Rows of one study (same column 0)
     * become the first of them, with the source AEs in the given column joined by "\".
     */
    public static Collection<Object[]> mergeSourceAEs(List<Object[]> rows, int sourceAEColumn) {
        Map<Object, Object[]> studies = new LinkedHashMap<>();
        for (Object[] row : rows) {
            Object[] study = studies.putIfAbsent(row[0], row);
            if (study != null && row[sourceAEColumn] != null) {
                study[sourceAEColumn] = study[sourceAEColumn] == null ? row[sourceAEColumn] : study[sourceAEColumn] + "\\" + row[sourceAEColumn];
            }
        }
        return studies.values();
    }

    /**
     * Search rows whose columns are: 1 uid, 2 study ID, 3 patient id, 4 patient name, 5 birth date,
     * 6 modalities, 7 description, and from "from" on: accession number, referring physician,
     * source AE, notes, sex, created time.
     */
    public static SearchResult convertSearchResult(Object[] row, int from, Object date, Object time, Object dateTime) {
        return new SearchResult(
                row[1].toString(),
                DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[2])),
                DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[3])),
                DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[4])),
                DataUtils.parseStringToLocalDate(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[5])), Constants.PACS_DB_DATE_FORMATTER),
                DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[from + 4])),
                DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[6])),
                DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[7])),
                date,
                time,
                (Integer) row[from + 3],
                dateTime,
                null,
                DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[from])),
                DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[from + 1])),
                null,
                DataUtils.avoidNull(row[from + 2]),
                row[from + 5] == null ? null : DataUtils.convertToLocalDateTime((Date) row[from + 5]));
    }

    /**
     * Joins the filesystem root (a path, or a file: URI) and the file's relative path with "/",
     * then URL-decodes the whole as UTF-8.
     */
    public static String convertPath(Object root, Object filePath) {
        return DataUtils.decodeURL(DataUtils.stripUriPrefix(DataUtils.avoidNull(root)) + Constants.FILE_PATH_SEPARATOR
                + DataUtils.avoidNull(filePath), Constants.UTF8_ENCODING);
    }

    /**
     * Fills the given instance and returns it.
     */
    public static <T extends InstanceMetadata> T convertInstance(T instance, Object sopIuid, Object sopCuid, Object root,
                                                                 Object filePath, Object fileTsUid) {
        instance.setId(DataUtils.avoidNull(sopIuid));
        instance.setSopClass(DataUtils.avoidNull(sopCuid));
        instance.setPath(convertPath(root, filePath));
        instance.setTransferSyntax(DataUtils.avoidNull(fileTsUid));
        instance.setBitsStored("");
        instance.setNumFrames(DataUtils.getNumberFrames(DataUtils.avoidNull(fileTsUid)));
        return instance;
    }

    /**
     * A person name "FAMILY^GIVEN" gives last name FAMILY, first name GIVEN and full name
     * "FAMILY GIVEN".
     */
    public static Patient convertPatient(Object id, Object name) {
        String[] parts = DataUtils.avoidNull(name).split("\\^");
        Patient patient = new Patient();
        patient.setId(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(id)));
        patient.setLastName(DataUtils.removeExtraCharsFromDbString(parts[0]));
        patient.setFirstName(parts.length > 1 ? DataUtils.removeExtraCharsFromDbString(parts[1]) : "");
        patient.setFullName(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(name)));
        return patient;
    }

    /**
     * Groups rows of instances by the series UID in the given column, keeping the order in which
     * series first appear; each series gets its instances and their count.
     */
    private static List<SeriesMetadata> convertSeries(List<Object[]> rows, int seriesUidColumn,
                                                     Function<Object[], SeriesMetadata> seriesOfRow,
                                                     Function<Object[], InstanceMetadata> instanceOfRow) {
        Map<String, SeriesMetadata> series = new LinkedHashMap<>();
        for (Object[] row : rows) {
            SeriesMetadata seriesItem = series.computeIfAbsent(DataUtils.avoidNull(row[seriesUidColumn]), uid -> {
                SeriesMetadata item = seriesOfRow.apply(row);
                item.setInstances(new ArrayList<>());
                return item;
            });
            seriesItem.getInstances().add(instanceOfRow.apply(row));
            seriesItem.setCount(seriesItem.getInstances().size());
        }
        return new ArrayList<>(series.values());
    }
}
