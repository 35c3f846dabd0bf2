/*
 * Serves series lookups through a SeriesDao bound to the entity manager that JpaConfiguration
 * supplies, and closes it in a finally block after every call. getMetadata converts the DAO rows
 * with DataConverter while still inside the try. It logs the elapsed time only when no exception
 * occurs.
 */
package com.ellerel.pacs.gateway.conquest.service.impl;

import com.ellerel.pacs.gateway.conquest.dao.SeriesDao;
import com.ellerel.pacs.gateway.conquest.dao.hibernate.SeriesDaoHibernate;
import com.ellerel.pacs.gateway.conquest.service.SeriesService;
import com.ellerel.pacs.gateway.conquest.utils.DataConverter;
import com.ellerel.pacs.gateway.conquest.utils.JpaConfiguration;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeriesServiceImpl implements SeriesService {

	private static final Logger LOG = LoggerFactory.getLogger(SeriesServiceImpl.class);

	private SeriesDao seriesDao;

	private final JpaConfiguration jpaConfiguration;

	public SeriesServiceImpl(JpaConfiguration jpaConfiguration) {
		this.jpaConfiguration = jpaConfiguration;
	}

	public void close() {
		jpaConfiguration.closeEntityManager();
	}

	/**
	 * Reuses the one DAO instance but rebinds it to the configuration's current entity manager
	 * each time, because the previous call's close() released the earlier one.
	 */
	public SeriesDao getSeriesDao() {
		if (seriesDao == null) {
			seriesDao = new SeriesDaoHibernate();
		}
		seriesDao.setEntityManager(jpaConfiguration.getEntityManager());
		return seriesDao;
	}

	public SeriesMetadata getMetadata(String uid) {
		if (uid == null || uid.isEmpty()) {
			throw new IllegalArgumentException("Illegal series uid argument.");
		}

		long startTime = System.currentTimeMillis();

		SeriesMetadata result = null;
		try{
			List<Object[]> series = getSeriesDao().getMetadata(uid);
			result = DataConverter.convertToSeries(series, true);
			LOG.info("Get series metadata service duration {} ms", System.currentTimeMillis() - startTime);
		} finally {
			this.close();
		}

		return result;

	}
	
	public Map<String, Object> getSeriesPksByStudy(String studyUid) {
		if (studyUid == null || studyUid.isEmpty()) {
			throw new IllegalArgumentException("Illegal study uid argument.");
		}
 		
		Map<String, Object> result = new HashMap<String, Object>();
		
		try {
			// A null or empty list yields an empty map rather than null; otherwise the list sits
			// under the uids key. The early return still runs the finally block, so the entity
			// manager is closed on both paths.
			List<String> uidList = getSeriesDao().getSeriesPksByStudy(studyUid);

	        if (uidList == null || uidList.isEmpty()) {
	        	return result;
	        } else {                        
	        	result.put("uids", uidList);
	        }
		} finally {
			this.close();
		}
		
		return result;
	}
	
}
