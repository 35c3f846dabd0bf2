/*
 * Sorts requested tag numbers into study, series and instance levels by filtering the caller's
 * list against three fixed tag lists. Filtering keeps the caller's order and duplicates. Values
 * are read as text through CommonUtil.getString, from either the garberex dataset or the dcm4che2
 * one.
 */
package com.ellerel.pacs.gateway.plugin.qr;

import com.garberex.dicom.DicomObject;
import com.ellerel.pacs.gateway.sdk.model.Tags;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Reads the attributes of query answers for the plug-in API, and sorts requested fields by the
 * level of study, series and image that they belong to (MODALITY belongs to the study and to its
 * series).
 */
public final class AttributeResolver {

    /**
     * A tag may sit in more than one list, and then it passes each matching filter.
     */
    private static final List<Integer> STUDY_ATTRIBUTES = Arrays.asList(Tags.STUDY_INSTANCE_UID, Tags.STUDY_DATE,
            Tags.STUDY_TIME, Tags.STUDY_DESCRIPTION, Tags.ACCESSION_NUMBER, Tags.REFERRING_PHYSICIAN_NAME, Tags.MODALITY,
            Tags.MODALITIES_IN_STUDY, Tags.PATIENT_NAME, Tags.PATIENT_ID, Tags.SOURCE_AE_TITLE);
    private static final List<Integer> SERIES_ATTRIBUTES = Arrays.asList(Tags.SERIES_INSTANCE_UID,
            Tags.SERIES_DESCRIPTION, Tags.MODALITY);
    private static final List<Integer> INSTANCE_ATTRIBUTES = Arrays.asList(Tags.SOP_INSTANCE_UID, Tags.SOP_CLASS_UID,
            Tags.NUMBER_OF_FRAMES, Tags.TRANSFER_SYNTAX_UID);

    private AttributeResolver() {
    }

    /**
     * The value, "" when the answer lacks it.
     */
    public static Object resolve(int tag, DicomObject dataset) {
        return CommonUtil.getString(dataset.get(tag));
    }

    public static Object resolve(int tag, org.dcm4che2.data.DicomObject dataset) {
        return CommonUtil.getString(dataset.getString(tag));
    }

    /**
     * Reads a series-level answer exactly as resolve does, with nothing specific to the level.
     */
    public static Object resolveSeries(int tag, org.dcm4che2.data.DicomObject dataset) {
        return resolve(tag, dataset);
    }

    /**
     * Reads an instance-level answer exactly as resolve does.
     */
    public static Object resolveInstance(int tag, org.dcm4che2.data.DicomObject dataset) {
        return resolve(tag, dataset);
    }

    public static List<Integer> getStudyAttributes(Collection<Integer> fields) {
        // Example: fields [SERIES_INSTANCE_UID, MODALITY, STUDY_DATE] give [MODALITY, STUDY_DATE],
        // because the series UID is not a study tag.
        return fields.stream().filter(STUDY_ATTRIBUTES::contains).collect(Collectors.toList());
    }

    public static Collection<Integer> getSeriesAttributes(List<Integer> fields) {
        // For the same fields this gives [SERIES_INSTANCE_UID, MODALITY].
        return fields.stream().filter(SERIES_ATTRIBUTES::contains).collect(Collectors.toList());
    }

    public static Collection<Integer> getInstanceAttributes(List<Integer> fields) {
        return fields.stream().filter(INSTANCE_ATTRIBUTES::contains).collect(Collectors.toList());
    }
}
