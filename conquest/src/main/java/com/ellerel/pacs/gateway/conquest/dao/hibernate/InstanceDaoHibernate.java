/*
 * Reads instance data through HQL on an injected EntityManager, which must be set before any query
 * method runs. Each query binds the UID as a parameter and caps the result at one row. On any
 * Throwable, a method logs the message and returns the empty list or null it started with instead
 * of throwing.
 */
package com.ellerel.pacs.gateway.conquest.dao.hibernate;

import com.ellerel.pacs.gateway.conquest.dao.InstanceDao;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceDaoHibernate implements InstanceDao {
	/**
	 * Logger for this class and subclasses
	 */
	private static final Logger LOG = LoggerFactory.getLogger(InstanceDaoHibernate.class);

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
	public List<Object[]> getMetadata(String instanceUid) {
		// Starts empty, so a failed query yields an empty list rather than null.
		List<Object[]> result = new ArrayList<>();

		try {
			StringBuilder hql = new StringBuilder();
			// Each row is an Object[] in this order: instance UID, class UID, device, path, bits
			// stored, frame count.
			hql.append("select i.sopIuid, i.sopCuid, i.device, i.path, i.bitsStored, i.numFrames ");
			hql.append("from Instance as i ");
			hql.append("where i.sopIuid=:uid");

			result = this.em.createQuery(hql.toString()).setParameter("uid", instanceUid).setMaxResults(1)
					.getResultList();
		} catch (Throwable e) {
			LOG.error(e.getMessage());
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Object[]> getMetadataWithPatient(String instanceUid) {
		List<Object[]> result = new ArrayList<>();

		try {
			StringBuilder hql = new StringBuilder();
			hql.append("select i.sopIuid, i.sopCuid, i.device, i.path, i.bitsStored, i.numFrames, ");
			hql.append("p.id, p.name ");
			hql.append("from Instance as i ");
			// The left join keeps an instance that has no patient; its p.id and p.name then come
			// back null.
			hql.append("left join i.patient p ");
			hql.append("where i.sopIuid=:uid");

			result = this.em.createQuery(hql.toString()).setParameter("uid", instanceUid).setMaxResults(1)
					.getResultList();
		} catch (Throwable e) {
			LOG.error(e.getMessage());
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String getStudyUidByInstanceUid(String instanceUid) {
		// Stays null when no instance matches or when the query fails.
		String result = null;

		try {
			StringBuilder hql = new StringBuilder();
			hql.append("select st.uid ");
			// Joins instance to series via seriesUid and series to study via studyUid, so an
			// instance yields a result only when both its series and its study rows exist.
			hql.append("from Instance as ii, Series as ss, Study as st ");
			hql.append("where ii.seriesUid=ss.uid and ");
			hql.append("ss.studyUid=st.uid and ii.sopIuid=:uid");

			List<String> items = this.em.createQuery(hql.toString()).setParameter("uid", instanceUid).setMaxResults(1)
					.getResultList();

			if (!items.isEmpty()) {
				result = items.get(0);
			}
		} catch (Throwable e) {
			LOG.error(e.getMessage());
		}

		return result;
	}

}
