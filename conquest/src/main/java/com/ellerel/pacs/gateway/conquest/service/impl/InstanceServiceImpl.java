/*
 * Serves instance lookups by getting an InstanceDao bound to JpaConfiguration's entity manager,
 * running one query and closing that entity manager in a finally block. Each public call thus
 * releases its database access even when the query throws. The raw rows become InstanceMetadata
 * through DataConverter after the entity manager is closed.
 */
package com.ellerel.pacs.gateway.conquest.service.impl;

import com.ellerel.pacs.gateway.conquest.dao.InstanceDao;
import com.ellerel.pacs.gateway.conquest.dao.hibernate.InstanceDaoHibernate;
import com.ellerel.pacs.gateway.conquest.service.InstanceService;
import com.ellerel.pacs.gateway.conquest.utils.DataConverter;
import com.ellerel.pacs.gateway.conquest.utils.JpaConfiguration;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;

import java.util.HashMap;
import java.util.List;

public class InstanceServiceImpl implements InstanceService {

	private InstanceDao instanceDao;

	private final JpaConfiguration jpaConfiguration;

	public InstanceServiceImpl(JpaConfiguration jpaConfiguration) {
		this.jpaConfiguration = jpaConfiguration;
	}

	public void close() {
		jpaConfiguration.closeEntityManager();
	}

	/**
	 * The DAO is created once and reused, but it is given the configuration's entity manager on
	 * every call, since close() releases it after each operation.
	 */
	public InstanceDao getInstanceDao() {
		if (instanceDao == null) {
			instanceDao = new InstanceDaoHibernate();
		}
		instanceDao.setEntityManager(jpaConfiguration.getEntityManager());
		return instanceDao;
	}

	public InstanceMetadata getMetadata(String instanceUid, boolean includePatient) {
		if (instanceUid == null || instanceUid.isEmpty()) {
			throw new IllegalArgumentException("Illegal instance uid argument.");
		}

		List<Object[]> result = null;
		try{
			if (includePatient) {
				result = getInstanceDao().getMetadataWithPatient(instanceUid);
			} else {
				result = getInstanceDao().getMetadata(instanceUid);
			}

		} finally {
			this.close();
		}

		return DataConverter.convertToInstance(result, includePatient);
	}
	
	public HashMap<String, String> getStudyUidByInstanceUid(String instanceUid) {
		HashMap<String, String> result = new HashMap<String, String>();
				
		// Only null is rejected here; an empty uid still reaches the DAO. Whenever this returns,
		// the map holds the studyUid key, with a null value when no study is found.
		if (instanceUid == null) {
			throw new IllegalArgumentException("Illegal file_ref pk argument.");
		}
		
		try {
			String data = getInstanceDao().getStudyUidByInstanceUid(instanceUid);
			if (data != null) {
				result.put("studyUid", data);
			} else {
				result.put("studyUid", null);
			}
		} finally {
			this.close();
		}		
		
		return result;
	}
}
