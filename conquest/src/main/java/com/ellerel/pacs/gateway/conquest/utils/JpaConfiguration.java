package com.ellerel.pacs.gateway.conquest.utils;

import com.ellerel.pacs.gateway.pacsonecore.utils.ConnectionManager;
import com.ellerel.pacs.gateway.sdk.utils.Database;

import java.util.Arrays;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

/**
 * Holds the entity manager factory of one Conquest backend's database and one entity manager per
 * thread: every service call takes the manager of its thread and closes it when done, while
 * requests run on many threads. Each ConquestPacs has its own, so backends keep their databases.
 */
public class JpaConfiguration {

	private final EntityManagerFactory entityManagerFactory;

	private final ThreadLocal<EntityManager> entityManager = new ThreadLocal<>();

	public JpaConfiguration(Database dbSettings) {
		entityManagerFactory = new ConnectionManager("Conquest-" + System.currentTimeMillis(), dbSettings, Arrays.asList(
				"com.ellerel.pacs.gateway.conquest.entity.Study",
				"com.ellerel.pacs.gateway.conquest.entity.Series",
				"com.ellerel.pacs.gateway.conquest.entity.Instance",
				"com.ellerel.pacs.gateway.conquest.entity.Patient",
				"com.ellerel.pacs.gateway.conquest.entity.StudyNotes"
		)).getEntityManagerFactory();
	}

	/**
	 * The open manager of this thread, or a new one when it has none or it was closed.
	 */
	public EntityManager getEntityManager() {
		EntityManager em = entityManager.get();
		if (em == null || !em.isOpen()) {
			em = entityManagerFactory.createEntityManager();
			entityManager.set(em);
		}
		return em;
	}

	/**
	 * Closes the manager of this thread, if it has one.
	 */
	public void closeEntityManager() {
		EntityManager em = entityManager.get();
		entityManager.remove();
		if (em != null && em.isOpen()) {
			em.close();
		}
	}
}
