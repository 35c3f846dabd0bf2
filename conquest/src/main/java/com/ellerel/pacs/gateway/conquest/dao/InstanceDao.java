/*
 * Contract for instance lookups: metadata rows with or without patient columns, and the UID of the
 * owning study.
 */
package com.ellerel.pacs.gateway.conquest.dao;

import java.util.List;

import javax.persistence.EntityManager;

public interface InstanceDao {

	void setEntityManager(EntityManager em);

	List<Object[]> getMetadata(String uid);

	List<Object[]> getMetadataWithPatient(String instanceUid);

	String getStudyUidByInstanceUid(String instanceUid);

}
