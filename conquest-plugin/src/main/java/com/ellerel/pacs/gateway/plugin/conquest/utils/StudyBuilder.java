/*
 * Turns study, series and image entities into output model objects, filling in only the DICOM tags
 * the caller asked for. The constructor sorts the requested tags into study, series and image
 * lists using SupportedTags; tags in none of them are dropped. getMappedStudy fills study
 * attributes alone, while getMappedStudyStructure also walks the series in series-number order and
 * their images in image-number order. Each getMapped method reads the tag lists fixed at
 * construction, so one builder gives the same shape of output for every entity it maps.
 */
package com.ellerel.pacs.gateway.plugin.conquest.utils;

import com.ellerel.pacs.gateway.plugin.conquest.entities.ImageEntity;
import com.ellerel.pacs.gateway.plugin.conquest.entities.SeriesEntity;
import com.ellerel.pacs.gateway.plugin.conquest.entities.StudyEntity;
import com.ellerel.pacs.gateway.sdk.model.Image;
import com.ellerel.pacs.gateway.sdk.model.Series;
import com.ellerel.pacs.gateway.sdk.model.Study;
import com.ellerel.pacs.gateway.sdk.model.Tags;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudyBuilder {

    private static final Logger log = LoggerFactory.getLogger(StudyBuilder.class);

    /**
     * Filled once in the constructor and only read afterwards; each list keeps the order in which
     * the tags were requested.
     */
    private List<Integer> studyLevelMatchingTags;
    private List<Integer> seriesLevelMatchingTags;
    private List<Integer> imageLevelMatchingTags;

    public StudyBuilder(Collection<Integer> requestedFieldsTags) {

        studyLevelMatchingTags = new ArrayList<>();
        seriesLevelMatchingTags = new ArrayList<>();
        imageLevelMatchingTags = new ArrayList<>();

        if (log.isDebugEnabled()) {
            log.trace("Fields return: {}", requestedFieldsTags.stream().map(value -> String.format("%08X", value)).collect(Collectors.joining(", ")));
        }

        /* Distribute requested tags by level; modality is mapped on both study and series level */
        for (Integer requestedFieldTag : requestedFieldsTags) {
            // Modality is checked first so that it lands in both lists; the else-if chain puts
            // every other tag only in the first level that supports it.
            if (requestedFieldTag.equals(Tags.MODALITY)) {
                studyLevelMatchingTags.add(requestedFieldTag);
                seriesLevelMatchingTags.add(requestedFieldTag);
            } else if (SupportedTags.getStudyLevelSupportedTags().contains(requestedFieldTag)) {
                studyLevelMatchingTags.add(requestedFieldTag);
            } else if (SupportedTags.getSeriesLevelSupportedTags().contains(requestedFieldTag)) {
                seriesLevelMatchingTags.add(requestedFieldTag);
            } else if (SupportedTags.getImageLevelSupportedTags().contains(requestedFieldTag)) {
                imageLevelMatchingTags.add(requestedFieldTag);
            }
        }
    }

    /**
     * Method creates Study with it's parameters initialization, values are retrieved from StudyEntity which was returned as a result of StudyEntity query.
     */
    public Study getMappedStudy(StudyEntity entity) {
        log.debug("Performing entity queries: ");
        Study result = new Study(entity.getUid());

        // Each requested study tag is set, even unknown ones, which get an empty string and a
        // warning.
        studyLevelMatchingTags.forEach(tag -> {
            String valueSet;
            if (tag == Tags.PATIENT_NAME) {
                // DICOM name components are separated by carets; replacing them and trimming turns
                // "A^B^^" into "A B".
                valueSet = entity.getPatient().getName().replaceAll("\\^", " ").trim();
            } else if (tag.equals(Tags.PATIENT_ID)) {
                valueSet = entity.getPatient().getId();
            } else if (tag == Tags.STUDY_DATE) {
                valueSet = parseDateFromString(entity.getDate());
            } else if (tag == Tags.STUDY_TIME) {
                valueSet = parseTimeFromString(entity.getTime());
            } else if (tag == Tags.STUDY_RECEIVED_DATE) {
                // Received date and source AE title are set as empty strings, since the study row
                // has no columns for them here.
                valueSet = "";
            } else if (tag == Tags.STUDY_INSTANCE_UID) {
                valueSet = entity.getUid();
            } else if (tag == Tags.ACCESSION_NUMBER) {
                valueSet = entity.getAccessionNumber();
            } else if (tag == Tags.SOURCE_AE_TITLE) {
                valueSet = "";
            } else if (tag == Tags.REFERRING_PHYSICIAN_NAME) {
                valueSet = entity.getReferringPhysician();
            }
            else if (tag == Tags.STUDY_DESCRIPTION) {
                valueSet = entity.getDescription();
            }
            else if (tag == Tags.MODALITY) {
                // Gathers one modality per series, skips nulls and drops repeats: series with CT,
                // CT and MR give "CT, MR"; a study with no series gives "".
                valueSet = entity.getSeriesEntities().stream()
                    .filter(series -> series.getModality() != null)
                    .map(SeriesEntity::getModality)
                    .distinct()
                    .collect(Collectors.joining(", "));
            }


            else {
                valueSet = "";
                logNotImplemented("study", tag);
            }
            result.setAttribute(tag, valueSet);
        });
        return result;
    }

    /**
     * Sorting images and series according to image and series numbers
     */
    static class SortByImageNumber implements Comparator<ImageEntity>, Serializable {
        @Override
        public int compare(ImageEntity a, ImageEntity b) {
            // Subtraction gives ascending order by image number.
            return a.getImageNumber() - b.getImageNumber();
        }
    }

    static class SortBySeriesNumber implements Comparator<SeriesEntity>, Serializable {
        @Override
        public int compare(SeriesEntity a, SeriesEntity b) {
            // Subtraction gives ascending order by series number.
            return a.getSeriesNumber() - b.getSeriesNumber();
        }
    }

    /**
     * Maps the study together with its series and images, sorted by series and image numbers.
     */
    public Study getMappedStudyStructure(StudyEntity entity) {
        // Study attributes are mapped first; series and images are then added to the same result
        // object.
        Study result = getMappedStudy(entity);
        Set<SeriesEntity> seriesEntitySet = entity.getSeriesEntities();
        List<SeriesEntity> sortedSeriesList = new ArrayList<>(seriesEntitySet);
        Collections.sort(sortedSeriesList, new SortBySeriesNumber());
        System.out.println();


        sortedSeriesList.forEach(seriesEntity -> {
            Series series = getMappedSeries(seriesEntity);
            Set<ImageEntity> imageEntitySet = seriesEntity.getImages();
            List<ImageEntity> sortedImageList = new ArrayList<>(imageEntitySet);
            Collections.sort(sortedImageList, new SortByImageNumber());
            // Images are attached in ascending image-number order, so the series holds them in
            // that order.
            sortedImageList.forEach(imageEntity -> setMappedImage(series, imageEntity));
            // (0020,0011) Series Number
            series.setAttribute(2097169, seriesEntity.getSeriesNumber());
            result.addSeries(series);
        });
        return result;
    }

    private static String parseDateFromString(String dateString) {
        if (dateString == null) {
            log.warn("Study date is null.");
            return "";
        }
        try {
            // Converts the stored yyyyMMdd form to yyyy-MM-dd; null or unparseable input yields an
            // empty string, so a bad row does not stop the mapping.
            Date parsedDate = new SimpleDateFormat("yyyyMMdd").parse(dateString);
            return new SimpleDateFormat("yyyy-MM-dd").format(parsedDate);
        } catch (ParseException e) {
            log.error("Could not parse date from : {}", dateString, e);
            return "";
        }
    }

    private static String parseTimeFromString(String timeString) {
        if (timeString == null) {
            log.warn("Study time is null.");
            return "";
        }
        try {
            // For example "143005" becomes "14:30:05.000"; null or unparseable input yields an
            // empty string.
            Date parsedTime = new SimpleDateFormat("HHmmss").parse(timeString);
            return new SimpleDateFormat("HH:mm:ss.SSS").format(parsedTime);
        } catch (ParseException e) {
            log.error("Could not parse time from : {}", timeString, e);
            return "";
        }
    }

    /**
     * Creates and sets all series parameters
     */
    private Series getMappedSeries(SeriesEntity entity) {
        // Only series-level tags requested at construction are set; others get an empty string and
        // a warning.
        Series result = new Series(entity.getUid());
        seriesLevelMatchingTags.forEach(tag -> {
            String valueSet;

            if (tag == Tags.SERIES_INSTANCE_UID) {
                valueSet = entity.getUid();
            }
            else if (tag==Tags.MODALITY) {
                valueSet = entity.getModality();
            } else if (tag == Tags.SERIES_DESCRIPTION) {
                valueSet = entity.getDescription();
            } else {
                valueSet = "";
                logNotImplemented("series", tag);
            }
            result.setAttribute(tag, valueSet);
        });
        return result;
    }

    /**
     * Adds the image to the series if missing and fills its attributes from the image entity
     */
    private void setMappedImage(Series series, ImageEntity entity) {
        String uid = entity.getUid();
        Image result;
        // An image whose UID is already in the series is reused, so a second entity with the same
        // UID overwrites that image's attributes instead of adding a duplicate.
        if (!series.hasImage(uid)) {
            result = new Image(uid);
            series.addImage(result);
        } else {
            result = series.getImage(uid);
        }
        imageLevelMatchingTags.forEach(tag -> {
            Object valueSet;
            if (tag == Tags.SOP_INSTANCE_UID) {
                valueSet = entity.getUid();
            } else if (tag == Tags.SOP_CLASS_UID) {
                valueSet = entity.getSopClassUid();
            } else if(tag == Tags.NUMBER_OF_FRAMES) {
                // The frame count stays an Integer, which is why values here are held as Object
                // rather than String.
                valueSet = entity.getNumberOfFrames();
            } else {
                valueSet = "";
                logNotImplemented("instance", tag);
            }
            result.setAttribute(tag, valueSet);
        });
    }

    private void logNotImplemented(String logLevel, Integer tag) {
        // Formats the tag as eight uppercase hex digits, so 255 is logged as "000000FF".
        String formattedTag = String.format("%08X", tag);
        log.warn("Filtering by {} level tag ({}) is not implemented.", logLevel, formattedTag);
    }
}
