/*
 * Lists the DICOM tags the plugin can map at study, series and image level. The study builder uses
 * these lists to decide which level each requested tag belongs to. Modality appears in both the
 * study and series lists.
 */
package com.ellerel.pacs.gateway.plugin.conquest.utils;

import com.ellerel.pacs.gateway.sdk.model.Tags;

import java.util.ArrayList;
import java.util.List;

public class SupportedTags {

    private SupportedTags( ) { }

    /**
     * Builds a new list on each call, so callers may change the result without affecting later
     * calls.
     */
    public static List<Integer> getStudyLevelSupportedTags() {
        List<Integer> studyLevelSupportedTags = new ArrayList<>();
        studyLevelSupportedTags.add(Tags.STUDY_INSTANCE_UID);
        studyLevelSupportedTags.add(Tags.STUDY_DATE);
        studyLevelSupportedTags.add(Tags.STUDY_TIME);
        studyLevelSupportedTags.add(Tags.STUDY_DESCRIPTION);
        studyLevelSupportedTags.add(Tags.ACCESSION_NUMBER);
        studyLevelSupportedTags.add(Tags.REFERRING_PHYSICIAN_NAME);

        // The study-level value is built by joining the modalities of the study's series.
        studyLevelSupportedTags.add(Tags.MODALITY); // modality from series table
        studyLevelSupportedTags.add(Tags.PATIENT_NAME);
        studyLevelSupportedTags.add(Tags.PATIENT_ID);
        return studyLevelSupportedTags;
    }

    public static List<Integer> getSeriesLevelSupportedTags() {
        List<Integer> seriesLevelSupportedTags = new ArrayList<>();
        seriesLevelSupportedTags.add(Tags.SERIES_INSTANCE_UID);
        seriesLevelSupportedTags.add(Tags.SERIES_DESCRIPTION);
        seriesLevelSupportedTags.add(Tags.MODALITY);
        return seriesLevelSupportedTags;
    }

    public static List<Integer> getImageLevelSupportedTags() {
        List<Integer> imageLevelSupportedTags = new ArrayList<>();
        imageLevelSupportedTags.add(Tags.SOP_INSTANCE_UID);
        imageLevelSupportedTags.add(Tags.SOP_CLASS_UID);
        imageLevelSupportedTags.add(Tags.NUMBER_OF_FRAMES);
        return imageLevelSupportedTags;
    }
}
