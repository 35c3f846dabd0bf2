/*
 * Answers study searches and single-study lookups by turning DAO results into SDK Study objects.
 * findStudies passes the query's filters to the DAO and folds the returned rows, one or more per
 * study, into a list in first-seen order. findStudy loads one study entity and walks its series
 * and instances to build a nested Study, Series and Image tree. Descriptions, accession numbers
 * and patient values pass through DataUtil.getUnicode with the configured charset, while UIDs,
 * modalities and dates are converted without it.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee2;

import com.ellerel.pacs.gateway.plugin.dcm4chee2.entity.InstanceEntity;
import com.ellerel.pacs.gateway.plugin.dcm4chee2.entity.SeriesEntity;
import com.ellerel.pacs.gateway.plugin.dcm4chee2.entity.StudyEntity;
import com.ellerel.pacs.gateway.plugin.dcm4chee2.exception.Dcm4chee2PluginException;
import com.ellerel.pacs.gateway.plugin.dcm4chee2.util.DataUtil;
import com.ellerel.pacs.gateway.sdk.SearchAPI;
import com.ellerel.pacs.gateway.sdk.model.Series;
import com.ellerel.pacs.gateway.sdk.model.Study;
import com.ellerel.pacs.gateway.sdk.model.Tags;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The search interface implementation class.
 */
public class Search extends BaseAPI implements SearchAPI
{
    private static final Logger LOG = LoggerFactory.getLogger(Search.class);
    
    /**
     * The parameter map keys.
     */
    private String id;                  
    private String url;                 
    private String username;    
    private String password;
    private String defaultStoragePath;
    private String charset;
    private boolean enableStatistics;
    private String mappedStorageLocations;
    private Integer idleConnectionTestPeriod;
    
    /**
     * Leaves context null so that BaseAPI builds it on first use from these fields through
     * createContext, where Config.Builder validation applies.
     */
    public Search() {}
    
    public Search(Config config)
    {
        context = new Context(config);
    }

    @Override
    protected Context createContext()
    {
        return new Context(
                new Config.Builder()
                    .setStorageId(id)
                    .setUrl(url)
                    .setUsername(username)
                    .setPassword(password)
                    .setDefaultStoragePath(defaultStoragePath)
                    .setCharset(charset)
                    .setEnableStatistics(enableStatistics)
                    .setMappedStorageLocations(mappedStorageLocations)
					.setIdleConnectionTestPeriod(idleConnectionTestPeriod)
                    .build());
    }

    @Override
    public Collection<Study> findStudies(Query query)
    {
		// A null query is treated as having no filters, so the DAO receives an empty map rather
		// than null.
		Map<Integer, Object> filters = (query == null) ? Collections.emptyMap() : query.getFilters();
		List<Object[]> data = getPacsDao().findStudies(filters);
        
        return collectStudiesList(data);
    }
    
    private Collection<Study> collectStudiesList(List<Object[]> data)
    {
        // Keyed by study UID, and the linked map keeps studies in the order their first row
        // arrived, so the DAO's row order carries through to the result.
        Map<String, Study> studiesList = new LinkedHashMap<>();
        for (Object[] row : data) {
            // A study whose series come from several source AE titles has a row per title: they
            // become one study with the titles joined by "\".
            Study collected = studiesList.get(row[0].toString());
            // Only the AE title column is taken from a repeated row, and every other column of
            // that row is ignored. For rows (S1, ..., AE1) and (S1, ..., AE2), the study ends up
            // with AE1\AE2.
            if (collected != null) {
                collected.setAttribute(Tags.SOURCE_AE_TITLE,
                        collected.getAttribute(Tags.SOURCE_AE_TITLE) + "\\" + DataUtil.convertDbValue(row[8]));
                continue;
            }
            // Row layout: 0 study UID, 1 study date-time, 2 description, 3 accession number, 4
            // received date, 5 modalities, 6 patient ID, 7 patient name, 8 source AE title.
            Study study = new Study(row[0].toString());
            // Column 1 is cast to LocalDateTime and feeds both the date and the time attribute
            // through different formatters.
            study.setAttribute(Tags.STUDY_DATE, 
                    DataUtil.convertLocalDateTimeToString(DataUtil.DB_VALUE_DATE_FORMATTER, 
                            (LocalDateTime)row[1]));
            study.setAttribute(Tags.STUDY_TIME, 
                    DataUtil.convertLocalDateTimeToString(DataUtil.DB_VALUE_TIME_FORMATTER, 
                            (LocalDateTime)row[1]));
            study.setAttribute(Tags.STUDY_DESCRIPTION, 
                    DataUtil.getUnicode(DataUtil.convertDbValue(row[2]), getConfig().getCharset()));
            study.setAttribute(Tags.ACCESSION_NUMBER, 
                    DataUtil.getUnicode(DataUtil.convertDbValue(row[3]), getConfig().getCharset()));
            study.setAttribute(Tags.STUDY_RECEIVED_DATE, 
                    DataUtil.convertDbValue(row[4]));
            // The same modalities value is written to both the modalities-in-study and the
            // modality attribute.
            study.setAttribute(Tags.MODALITIES_IN_STUDY, 
                    DataUtil.convertDbValue(row[5]));
            study.setAttribute(Tags.MODALITY, 
                    DataUtil.convertDbValue(row[5]));
            study.setAttribute(Tags.PATIENT_ID, 
                    DataUtil.getUnicode(DataUtil.convertDbValue(row[6]), getConfig().getCharset()));
            study.setAttribute(Tags.PATIENT_NAME, 
                    DataUtil.getUnicode(DataUtil.convertPatientNameDbValue(row[7]), getConfig().getCharset()));
            study.setAttribute(Tags.SOURCE_AE_TITLE, 
                    DataUtil.convertDbValue(row[8]));
            
            studiesList.put(study.getUid(), study);
        }
        
        return new ArrayList<>(studiesList.values());
    }
        
	@Override
	public Optional<Study> findStudy(String uid, Collection<Integer> fields)
	{
        // The UID is checked before any database access, and both null and empty values throw.
        if (uid == null || uid.isEmpty()) {
            LOG.error("Missing study UID [{}]", uid);
            throw new Dcm4chee2PluginException("Missing study UID");
        }
		return Optional.ofNullable(
				collectStudy(
						getPacsDao().findStudy(uid)));
	}
	
	/**
	 * Unlike the row-based search, here the received date comes from the entity's created time,
	 * formatted as a date-time, and the source AE title is not set; collectSeries attaches the
	 * series and instances.
	 */
	private Study collectStudy(StudyEntity studyEntity)
	{
		Study study = new Study(studyEntity.getUid());
		study.setAttribute(Tags.STUDY_DATE, 
				DataUtil.convertLocalDateTimeToString(DataUtil.DB_VALUE_DATE_FORMATTER, 
						studyEntity.getDateTime()));
		study.setAttribute(Tags.STUDY_TIME, 
				DataUtil.convertLocalDateTimeToString(DataUtil.DB_VALUE_TIME_FORMATTER, 
						studyEntity.getDateTime()));
		study.setAttribute(Tags.STUDY_DESCRIPTION, 
				DataUtil.getUnicode(
						DataUtil.convertDbValue(studyEntity.getDescription()),
                        getConfig().getCharset()));
		study.setAttribute(Tags.PATIENT_NAME, 
				DataUtil.getUnicode(
						DataUtil.convertPatientNameDbValue(studyEntity.getPatient().getName()),
                        getConfig().getCharset()));
		study.setAttribute(Tags.PATIENT_ID, 
				DataUtil.getUnicode(
						DataUtil.convertDbValue(studyEntity.getPatient().getId()),
                        getConfig().getCharset()));
		study.setAttribute(Tags.ACCESSION_NUMBER, 
                DataUtil.getUnicode(
				        DataUtil.convertDbValue(studyEntity.getAccessionNumber()),
                        getConfig().getCharset()));
		study.setAttribute(Tags.STUDY_RECEIVED_DATE, 
				DataUtil.convertLocalDateTimeToString(DataUtil.DB_VALUE_DATETIME_FORMATTER, 
						studyEntity.getCreatedTime()));
		
		collectSeries(study, studyEntity);
		
		return study;
	}
	
	private void collectSeries(Study study, StudyEntity studyEntity)
	{
		// Series are added in the iteration order of the entity's series collection, and each is
		// filled with its instances before it is attached.
		for (SeriesEntity seriesEntity : studyEntity.getSeries()) {
			Series series = new Series(seriesEntity.getUid());
			series.setAttribute(Tags.MODALITY, 
					DataUtil.convertDbValue(seriesEntity.getModality()));
			series.setAttribute(Tags.SERIES_DESCRIPTION, 
					DataUtil.getUnicode(DataUtil.convertDbValue(seriesEntity.getDescription()), 
                            getConfig().getCharset()));
			
			collectInstances(series, seriesEntity);
			
			study.addSeries(series);
		}
	}
	
	private void collectInstances(Series series, SeriesEntity seriesEntity)
	{
		for (InstanceEntity instanceEntity : seriesEntity.getInstances()) {
			// The SDK Image type is fully qualified because this package's own Image class would
			// otherwise shadow it.
			com.ellerel.pacs.gateway.sdk.model.Image image =
					new com.ellerel.pacs.gateway.sdk.model.Image(instanceEntity.getSopInstanceUID());
			image.setAttribute(Tags.SOP_CLASS_UID, 
					DataUtil.convertDbValue(instanceEntity.getSopClassUID()));
			// The transfer syntax comes from the instance's file record, not from the instance
			// itself; an instance without a file record has none.
			image.setAttribute(Tags.TRANSFER_SYNTAX_UID, 
					DataUtil.convertDbValue(instanceEntity.getFile() == null ? null : instanceEntity.getFile().getTransferSyntaxUID()));

			// The number of frames is always reported as zero
			image.setAttribute(Tags.NUMBER_OF_FRAMES, "0");

			series.addImage(image);
		}
	}
}
