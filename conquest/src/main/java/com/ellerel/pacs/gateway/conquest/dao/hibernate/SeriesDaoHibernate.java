/*
 * Queries series data through HQL on an injected EntityManager, which must be set first.
 * getMetadata returns one row per instance of a series, joined to its patient, and logs how long
 * the query took. getSeriesPksByStudy lists the series UIDs of a study. Failures are logged, not
 * thrown.
 */
package com.ellerel.pacs.gateway.conquest.dao.hibernate;

import com.ellerel.pacs.gateway.conquest.dao.SeriesDao;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeriesDaoHibernate implements SeriesDao {
	/**
	 * Logger for this class and subclasses
	 */
	private static final Logger LOG = LoggerFactory.getLogger(SeriesDaoHibernate.class);

	private EntityManager em;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEntityManager(EntityManager em) {
		this.em = em;
	}
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Object[]> getMetadata(String seriesUid) {
		// Returns an empty list on failure; the duration is logged either way.
		List<Object[]> result = new ArrayList<>();

		long start = System.currentTimeMillis();

		try {
			StringBuilder hql = new StringBuilder();
			hql.append("select ");
			hql.append("se.uid, se.modality, se.description, ");
			hql.append("i.sopIuid, i.sopCuid, i.device, i.path, i.bitsStored, i.numFrames, ");
			hql.append("p.id, p.name, p.birthdate, ");
			// The instance and acquisition numbers are cast to integers so that ordering is
			// numeric: 9 sorts before 10, which a string comparison would reverse.
			hql.append("cast(i.instNo as integer) as instanceNo, cast(i.acqNo as integer) as acqNo ");
			hql.append("from Series se ");
			hql.append("join se.instance i ");
			// This is an inner join, so instances without a patient are left out of the rows.
			hql.append("join i.patient p ");
			hql.append("where se.uid = :uid ");
			hql.append("order by instanceNo, acqNo, i.date, i.time desc");

			result = this.em.createQuery(hql.toString()).setParameter("uid", seriesUid).getResultList();
		} catch (Throwable e) {
			LOG.error(e.getMessage());
		}
		LOG.info("Get series metadata duration using hql query: {} ms", System.currentTimeMillis() - start);
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getSeriesPksByStudy(String studyUid) {
		// Returns null, not an empty list, when the query throws.
		List<String> result = null;

		try {
			StringBuilder hql = new StringBuilder();
			hql.append("select se.uid from Study as st, Series as se ");
			hql.append("where se.studyUid=st.uid and st.uid=:uid ");
			// Keeps series that have no modality and drops KO and PR series; results are ordered
			// by series number.
			hql.append("and (se.modality IS NULL or (se.modality!='KO' AND se.modality!='PR')) ");
			hql.append("ORDER BY se.seriesNo");

			result = this.em.createQuery(hql.toString()).setParameter("uid", studyUid).getResultList();
		} catch (Throwable e) {
			LOG.error(e.getMessage());
		}

		return result;
	}

}
