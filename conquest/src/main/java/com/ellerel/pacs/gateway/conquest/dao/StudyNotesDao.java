package com.ellerel.pacs.gateway.conquest.dao;

import javax.persistence.EntityManager;

public interface StudyNotesDao {

	/**
	 * Sets the EntityManager that isSupported() uses for its probe query.
	 */
	void setEntityManager(EntityManager em);

	/**
	 * Determines if study notes are supported by Conquest database
	 * 
	 * @return <b>true</b> if study notes are supported <br>
	 *         <b>false</b> if unsupported
	 */
	boolean isSupported();

}
