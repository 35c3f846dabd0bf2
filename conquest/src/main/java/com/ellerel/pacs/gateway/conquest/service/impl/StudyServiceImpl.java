/*
 * Serves study search, metadata and count requests. Each request binds a StudyDao to the entity
 * manager JpaConfiguration supplies, makes one DAO call, converts its result and closes the entity
 * manager in a finally block. No public method needs prior setup, and none leaves an entity
 * manager open, even when the DAO throws.
 */
package com.ellerel.pacs.gateway.conquest.service.impl;

import com.ellerel.pacs.gateway.conquest.dao.StudyDao;
import com.ellerel.pacs.gateway.conquest.dao.hibernate.StudyDaoHibernate;
import com.ellerel.pacs.gateway.conquest.service.StudyService;
import com.ellerel.pacs.gateway.conquest.utils.DataConverter;
import com.ellerel.pacs.gateway.conquest.utils.JpaConfiguration;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadata;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudyServiceImpl implements StudyService {

	private static final Logger LOG = LoggerFactory.getLogger(StudyServiceImpl.class);

	private StudyDao studyDao;

	private final JpaConfiguration jpaConfiguration;

	public StudyServiceImpl(JpaConfiguration jpaConfiguration) {
		this.jpaConfiguration = jpaConfiguration;
	}

	public void close() {
		jpaConfiguration.closeEntityManager();
	}

	public StudyDao getStudyDao() {
		if (studyDao == null) {
			studyDao = new StudyDaoHibernate();
		}
		studyDao.setEntityManager(jpaConfiguration.getEntityManager());
		return studyDao;
	}

	/**
	 * The form goes to the DAO unchecked, and the returned rows become SearchResult objects
	 * through DataConverter.
	 */
	public Collection<SearchResult> searchStudies(StudySearchForm form) {
		Collection<SearchResult> result = null;
		try{
			List<Object[]> queryResult = getStudyDao().search(form);
			result = DataConverter.convertQueryResultToSearchResult(queryResult);
		} finally {
			this.close();
		}
		return result;
	}

    /**
     * disableFilter and studyFilter pass unchanged to the DAO. Two durations are logged: the DAO
     * call alone, skipped if the DAO throws, and the whole method measured from before the uid
     * check, skipped on any exception.
     */
    @Override
    public StudyMetadata getMetadata(String uid, boolean disableFilter, int studyFilter) {
        long startTime = System.currentTimeMillis();
        if (uid == null || uid.isEmpty()) {
            throw new IllegalArgumentException("Illegal study uid argument.");
        }

        StudyMetadata result = null;
        long daoStart = System.currentTimeMillis();
        try{
			List<Object[]> daoResults = getStudyDao().getStudyMetadata(uid, disableFilter, studyFilter);
			LOG.info("Get study metadata new service dao call duration {} ms", System.currentTimeMillis() - daoStart);
			result = DataConverter.convertToStudyMetadata(daoResults);
        } finally {
            this.close();
        }
        LOG.info("Get study metadata new service duration {} ms", System.currentTimeMillis() - startTime);

        return result;

    }
    
    
	public StudyCountResult getStudyCounts(){
		StudyCountResult data = null; 
		
		try{
			// The six counts are read by the keys d1, d3, w1, m1, y1 and any and passed to
			// StudyCountResult in that order. Map.get yields null for a missing key, and a null
			// map from the DAO makes this method return null.
			Map<String, Integer> result = getStudyDao().getStudyCounts();
			if(result != null){
				data = new StudyCountResult(result.get("d1"), result.get("d3"), result.get("w1"), result.get("m1"), result.get("y1"), result.get("any"));
			}
		}finally {
			this.close();
		}
		
		return data;
	}
}
