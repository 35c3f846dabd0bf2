/*
 * Converts study query rows from the DAO into the gateway's study metadata and search results.
 * convertToMetadata regroups rows that each describe one instance into series, and places those
 * series under a single study that carries the patient. convertToSearchResult checks each search
 * row against the DAO's column count and maps it to a SearchResult.
 * fillSearchResultsWithSeriesData runs one extra DAO query per study and overwrites the modality
 * and source AE columns of the search rows with the distinct values it finds. All values are read
 * by fixed index from each Object[] row.
 */
package com.ellerel.pacs.gateway.dcm4chee5.service;

import com.ellerel.pacs.gateway.dcm4chee.dao.StudyDao;
import com.ellerel.pacs.gateway.dcm4chee.service.impl.StudyBaseService;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.Patient;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadata;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.utils.Constants;
import com.ellerel.pacs.gateway.sdk.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudyServiceImpl extends StudyBaseService {
	private static final Logger LOG = LoggerFactory.getLogger(StudyServiceImpl.class);
	private FsUriService fsUriService;
	
	public StudyServiceImpl(StudyDao studyDao, FsUriService fsUriService) {
		super(studyDao);
		
		this.fsUriService = fsUriService;
	}
	
	@Override
	protected StudyMetadata convertToMetadata(List<Object[]> daoResult) {
		// Always returns a StudyMetadataWithPatient; null or empty input yields it unfilled.
		StudyMetadataWithPatient result = new StudyMetadataWithPatient();
		
		if (daoResult != null && !daoResult.isEmpty()) {
			// Holds the previous row's series id, so a new series entry is created only when that
			// id changes.
			String lastSeriesId = "";
			
			List<SeriesMetadata> series = new ArrayList<>();
			Map<String, List<InstanceMetadata>> instancesOfSeries = new HashMap<String, List<InstanceMetadata>>();
			
			// Row layout: 0 study UID, 1 study date, 2 study time, 3 patient id, 4 given name, 5
			// family name, 7 series id, 8 modality, 9 series description, 10 source AE, 11 SOP
			// instance UID, 12 SOP class, 13 relative path, 14 transfer syntax UID, 15 storage id,
			// 16 notes as an Integer.
			for (Object[] row : daoResult) {
				InstanceMetadata instance = new InstanceMetadata();
				instance.setId(row[11].toString());
				instance.setSopClass(row[12].toString());
				instance.setPath(DataUtils.decodeURL(fsUriService.getFsUriByStorageId(DataUtils.avoidNull(row[15])) + "/" + DataUtils.avoidNull(row[13]), "UTF-8"));
				instance.setTransferSyntax(DataUtils.avoidNull(row[14]));
				instance.setBitsStored("");
				instance.setNumFrames(DataUtils.getNumberFrames(DataUtils.avoidNull(row[14])));
				
				// The map groups instances by series id whatever the row order, but the series
				// list below depends on all rows of one series being consecutive.
				if (!instancesOfSeries.containsKey(row[7].toString())) {
					List<InstanceMetadata> instances = new ArrayList<>();
					instances.add(instance);
					instancesOfSeries.put(row[7].toString(), instances);
				} else {
					instancesOfSeries.get(row[7].toString()).add(instance);
				}
				
				if (!row[7].toString().equals(lastSeriesId)) {
					SeriesMetadata seriesItem = new SeriesMetadata();
					seriesItem.setId(row[7].toString());
					seriesItem.setDescription(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[9])));
					seriesItem.setModality(DataUtils.avoidNull(row[8]));
					seriesItem.setSourceAE(DataUtils.avoidNull(row[10]));
					series.add(seriesItem);
					lastSeriesId = row[7].toString();
				}
			}
			
			// Attaches each series' collected instances; rows for series A, A, B give entries A
			// and B with counts 2 and 1.
			for (SeriesMetadata seriesItem : series) {
				if (instancesOfSeries.get(seriesItem.getId()) == null) {
					seriesItem.setCount(0);
					seriesItem.setInstances(new ArrayList<InstanceMetadata>());
				} else {
					seriesItem.setCount(instancesOfSeries.get(seriesItem.getId()).size());
					seriesItem.setInstances(instancesOfSeries.get(seriesItem.getId()));
				}
			}

			// The study's date, time, UID, source AE, notes and patient all come from the first
			// row; the date and time strings pass through removeExtraCharsFromDbString before they
			// are parsed with the PACS formatters.
			result.setStudyDate(DataUtils.parseStringToLocalDate(
												DataUtils.removeExtraCharsFromDbString(daoResult.get(0)[1].toString()), 
												Constants.PACS_DB_DATE_FORMATTER));
			result.setStudyTime(DataUtils.parseStringToLocalTime(
												DataUtils.removeExtraCharsFromDbString(daoResult.get(0)[2].toString()),
												Constants.PACS_DB_TIME_FORMATTER));
			// The study count is the number of series entries, not the number of instances.
			result.setCount(series.size());
			result.setUid(daoResult.get(0)[0].toString());
			result.setSourceAE(DataUtils.avoidNull(daoResult.get(0)[10]));
			result.setNotes((Integer)daoResult.get(0)[16]);
			result.setSeries(series);
			
			Patient patient = new Patient();
			patient.setId(DataUtils.avoidNull(daoResult.get(0)[3]));
			patient.setFirstName(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(daoResult.get(0)[4])));
			patient.setLastName(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(daoResult.get(0)[5])));
			patient.setFullName(getFullName(
					DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(daoResult.get(0)[4])),
					DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(daoResult.get(0)[5]))));
			
			result.setPatient(patient);
			
			result.setUid(daoResult.get(0)[0].toString());
		}
		
		return result;
	}
	
	private String getFullName(String firstName, String lastName) {
		String result = "";
		
		if (!firstName.isEmpty()) {
			result = firstName + ((!lastName.isEmpty()) ? " " + lastName : "");
		} else if (!lastName.isEmpty()) {
			result = lastName;
		}
		
		return result;
	}
	
	@Override
	protected Collection<SearchResult> convertToSearchResult(List<Object[]> daoResult) {
		long start = System.currentTimeMillis();
		Collection<SearchResult> result = new ArrayList<SearchResult>();
		
		for (Object[] row : daoResult) {			
			// Every row must have exactly the DAO's declared search column count; a single
			// mismatch aborts the whole conversion with a RuntimeException.
			if (row.length != super.studyDao.getStudiesSearchColumnCount()) {
				throw new RuntimeException("Incorrect columns count of studies search result.");
			}
			
			// Columns 9 and 10 give the series date and time, each parsed on its own and again as
			// one combined date-time. Column 15 is cast to Integer and column 17 to
			// java.util.Date. Columns 7 and 14 are the ones fillSearchResultsWithSeriesData
			// overwrites.
			result.add(new SearchResult(
						row[1].toString(), // uid
						DataUtils.removeExtraCharsFromDbString(row[2].toString()), // id
						DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[3])),
						DataUtils.removeExtraCharsFromDbString(getFullName(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[4])), DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[5])))), // fullName
		    			DataUtils.parseStringToLocalDate(DataUtils.removeExtraCharsFromDbString(row[6].toString()), Constants.PACS_DB_DATE_FORMATTER), // studyDate
		    			
		    			DataUtils.removeExtraCharsFromDbString(row[16].toString()), // studyDesc
		    			DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[7])), // modality
		    			DataUtils.removeExtraCharsFromDbString(row[8].toString()), // serUiud
		    			
		    			DataUtils.parseStringToLocalDate(DataUtils.removeExtraCharsFromDbString(row[9].toString()), Constants.PACS_DB_DATE_FORMATTER),
		    			DataUtils.parseStringToLocalTime(DataUtils.removeExtraCharsFromDbString(row[10].toString()), Constants.PACS_DB_TIME_FORMATTER),
		    			
		    			(Integer) row[15], //series number
		    			
		    			DataUtils.parseStringToLocalDateTime(DataUtils.removeExtraCharsFromDbString(row[9].toString()), DataUtils.removeExtraCharsFromDbString(row[10].toString()), Constants.PACS_DB_DATETIME_FORMATTER), // startDate
		    			null,
		    			DataUtils.removeExtraCharsFromDbString(row[11].toString()), // instUiud
		    			DataUtils.removeExtraCharsFromDbString(getFullName(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[12])), DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(row[13])))), // physicianName
		    			null,
		    			DataUtils.avoidNull(row[14]),
		    			
		    			DataUtils.convertToLocalDateTime((Date) row[17])
		    			)							
			);
			
		}
		
		// The logged duration covers only this conversion loop, measured from method entry.
		LOG.info("Search studies convert time: {} ms", (System.currentTimeMillis() - start) );
		
		return result;
	}

	/**
	 * Changes the given rows in place. For each study row it queries series data using the study
	 * key in column 0, parsed with Integer.valueOf, so that column must hold a number.
	 */
	@Override
	protected void fillSearchResultsWithSeriesData(List<Object[]> daoResult) {
		Set<String> modalities = new HashSet<>();
		Set<String> srcAETitles = new HashSet<>();
		String dataString = "";
		
		for (Object[] item : daoResult) {
			// The sets are reused across studies, so clearing them here keeps one study's values
			// out of the next.
			modalities.clear();
			srcAETitles.clear();
			
			List<Object[]> seriesData = studyDao.getSeriesDataOfStudy(Integer.valueOf(item[0].toString()));
			for (Object[] seriesItem : seriesData) {
				// Null and empty values are skipped and the sets drop duplicates; HashSet keeps no
				// fixed order, so the joined order can vary.
				if (seriesItem[0] != null && !((String)seriesItem[0]).isEmpty()) {
					modalities.add((String) seriesItem[0]);
				}
				
				if (seriesItem[1] != null && !((String)seriesItem[1]).isEmpty()) {
					srcAETitles.add((String) seriesItem[1]);
				}
			}
			
			// distinct values are joined with a backslash separator
			dataString = "";
			for (String modality : modalities) {
				dataString += "\\" + modality;
			}
			// Each value was prefixed with the separator, so the first character is dropped: CT
			// and MR build \CT\MR, which becomes CT\MR, and no values leave "".
			item[7] = (!dataString.isEmpty()) ? dataString.substring(1) : dataString;
			
			dataString = "";
			for (String srcAETitle : srcAETitles) {
				dataString += "\\" + srcAETitle;
			}
			// convertToSearchResult reads column 14 through avoidNull and column 7 as the
			// modality.
			item[14] = (!dataString.isEmpty()) ? dataString.substring(1) : dataString;
		}
	}
}
