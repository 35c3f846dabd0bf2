/*
 * Adapts a Conquest PACS database to the gateway's Pacs interface. The constructor turns
 * configuration values into a Database settings object, hands the ini directory and encoding to
 * DataUtil, and builds one JpaConfiguration. The study, series and instance services are created
 * on first use, and all of them share that configuration. Query methods delegate to those
 * services. The three UID-to-key methods answer locally, without a database lookup, by returning
 * their argument in a one-entry map.
 */
package com.ellerel.pacs.gateway.conquest;

import com.ellerel.pacs.gateway.conquest.service.InstanceService;
import com.ellerel.pacs.gateway.conquest.service.SeriesService;
import com.ellerel.pacs.gateway.conquest.service.StudyService;
import com.ellerel.pacs.gateway.conquest.service.impl.InstanceServiceImpl;
import com.ellerel.pacs.gateway.conquest.service.impl.SeriesServiceImpl;
import com.ellerel.pacs.gateway.conquest.service.impl.StudyServiceImpl;
import com.ellerel.pacs.gateway.conquest.utils.DataUtil;
import com.ellerel.pacs.gateway.conquest.utils.JpaConfiguration;
import com.ellerel.pacs.gateway.sdk.Pacs;
import com.ellerel.pacs.gateway.sdk.annotations.ConfigValue;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;
import com.ellerel.pacs.gateway.sdk.utils.Database;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ConquestPacs implements Pacs {

	private SeriesService seriesService;

	private StudyService studyService;

	private InstanceService instanceService;

	private Database dbSettings;

	private JpaConfiguration jpaConfiguration;

	public ConquestPacs(@ConfigValue("databaseType")String databaseType,
						@ConfigValue("iniDirPath")String iniDirPath,
						@ConfigValue("databaseHost")String databaseHost,
						@ConfigValue("databaseName")String databaseName,
						@ConfigValue("databaseUser")String databaseUser,
						@ConfigValue("databasePassword")String databasePassword,
						@ConfigValue("databaseEncoding")String databaseEncoding,
						@ConfigValue("logSql")Boolean logSql) {
		// Holds the connection settings only; the encoding and ini path are not stored here but go
		// to DataUtil below.
		this.dbSettings = new Database();
		this.dbSettings.setDatabaseType(databaseType);
		this.dbSettings.setDatabaseHost(databaseHost);
		this.dbSettings.setDatabaseName(databaseName);
		this.dbSettings.setDatabaseUser(databaseUser);
		this.dbSettings.setLogSql(logSql);
		this.dbSettings.setDatabasePassword(databasePassword);
		// The ini directory and data encoding go through static DataUtil setters instead of this
		// instance's settings object.
		DataUtil.setIniFileDirectory(iniDirPath);
		DataUtil.setDataEncoding(databaseEncoding);
		// Built after every setter above so it receives the complete settings; each service
		// created later is handed this same instance.
		this.jpaConfiguration = new JpaConfiguration(dbSettings);
	}

	/**
	 * Created on the first call and reused afterwards; the study and instance services below
	 * follow the same pattern.
	 */
	public SeriesService getSeriesService() {
		if (this.seriesService == null) {
			this.seriesService = new SeriesServiceImpl(jpaConfiguration);
		}

		return this.seriesService;
	}

	public StudyService getStudyService() {
		if (this.studyService == null) {
			this.studyService = new StudyServiceImpl(jpaConfiguration);
		}

		return this.studyService;
	}

	public InstanceService getInstanceService() {
		if (this.instanceService == null) {
			this.instanceService = new InstanceServiceImpl(jpaConfiguration);
		}

		return this.instanceService;
	}

	public void fetchStudy(String studyUid) {
	}

	/**
	 * Searching and counting both go through the lazily created study service.
	 */
	public Collection<SearchResult> getSearchResults(StudySearchForm searchForm) {
		return getStudyService().searchStudies(searchForm);
	}

	public StudyCountResult getStudyCounts() {
		return getStudyService().getStudyCounts();
	}

	/**
	 * Only the UID and the includePatient flag reach the instance service.
	 */
	public Object getInstanceMetadata(String instancePkUid, Boolean includePatient, Boolean fromCache) {
		return getInstanceService().getMetadata(instancePkUid, includePatient);
	}

	public Object getSeriesMetadata(String seriesPkUid, Boolean fromCache) {
		return getSeriesService().getMetadata(seriesPkUid);
	}

	/**
	 * The UID, the filter flag and the type are all forwarded to the study service.
	 */
	public Object getStudyMetadata(String uid, Boolean disableFilter, Boolean fromCache, int type) {
		return getStudyService().getMetadata(uid, disableFilter, type);
	}

	public Object getStudyPkUidByFileRefPkInstanceUid(String instanceUidFileRefPK) {
		return getInstanceService().getStudyUidByInstanceUid(instanceUidFileRefPK);
	}

	/**
	 * Returns a non-null instance UID unchanged under the key imagePk, e.g. "1.2.3" gives
	 * {imagePk=1.2.3}; an empty string is accepted.
	 */
	public Object getFileRefPkInstanceUidByInstanceUid(String instanceUid) {
		if (instanceUid == null) {
			throw new IllegalArgumentException("Illegal instance instanceUid argument.");
		}

		Map<String, String> result = new HashMap<String, String>();
		result.put("imagePk", instanceUid);

		return result;
	}

	/**
	 * Mirrors the method above: the argument comes back unchanged under the key imageUid, and only
	 * null is rejected.
	 */
	public Object getInstanceUidByFileRefPkInstanceUid(String fileRefPkInstanceUid) {
		if (fileRefPkInstanceUid == null) {
			throw new IllegalArgumentException("Illegal instance fileRefPkInstanceUid argument.");
		}

		Map<String, String> result = new HashMap<String, String>();
		result.put("imageUid", fileRefPkInstanceUid);

		return result;
	}

	/**
	 * Unlike the two methods above, this also rejects an empty UID; otherwise the series UID comes
	 * back unchanged under the key seriesPk.
	 */
	public Object getSeriesPkUidBySeriesUid(String seriesUid) {
		if (seriesUid == null || seriesUid.isEmpty()) {
			throw new IllegalArgumentException("Illegal series uid argument.");
		}
		Map<String, String> result = new HashMap<String, String>();
		result.put("seriesPk", seriesUid);

		return result;
	}

	/**
	 * Delegates to the series service for the UIDs of a study's series.
	 */
	public Object getSeriesPksUidsByStudyPkUid(String studyPkUid) {
		return getSeriesService().getSeriesPksByStudy(studyPkUid);
	}

}
