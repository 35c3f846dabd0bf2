/*
 * Probes once whether the StudyNotes entity can be queried and caches the answer for later calls.
 * The EntityManager must be set before the first isSupported call.
 */
package com.ellerel.pacs.gateway.conquest.dao.hibernate;

import com.ellerel.pacs.gateway.conquest.dao.StudyNotesDao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudyNotesDaoHibernate implements StudyNotesDao {
	/**
	 * Logger for this class and subclasses
	 */
	private static final Logger LOG = LoggerFactory.getLogger(StudyNotesDaoHibernate.class);

	private EntityManager em;

	@Override
	public void setEntityManager(EntityManager em) {
		this.em = em;
	}

	/**
	 * tested becomes true only after a probe completes, so supported is meaningful only once
	 * tested is set.
	 */
	private boolean tested = false;
	private boolean supported = false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSupported() {
		if (this.tested) {
			return this.supported;
		}

		LOG.info("Post construction");

		try {
			// Any PersistenceException, such as the entity or table being unavailable, marks notes
			// as unsupported. Other exceptions propagate and leave tested false, so the next call
			// probes again.
			this.em.createQuery("select count (*) from StudyNotes").getSingleResult();
			this.supported = true;
			LOG.warn("Study notes supported.");
		} catch (PersistenceException e) {
			this.supported = false;
			LOG.warn("Study notes unsupported. Cause: {}", e.toString());
		}

		this.tested = true;

		return this.supported;
	}
}
