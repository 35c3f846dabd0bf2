package com.ellerel.pacs.gateway.dcm4chee.utils;

import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.Patient;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;
import com.ellerel.pacs.gateway.sdk.utils.Constants;
import com.ellerel.pacs.gateway.sdk.utils.DataUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Conversions that the dcm4chee2 and dcm4chee4 services share: both keep a file's path relative to
 * the root of its filesystem, and the patient name as one DICOM person name.
 */
public class DataConverter {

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
    public static List<SeriesMetadata> convertSeries(List<Object[]> rows, int seriesUidColumn,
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
