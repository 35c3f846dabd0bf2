/*
 * Reads series data through JPA, opening a fresh entity manager from the shared factory on each
 * call and closing it in finally. Subclasses supply the ordering suffix for the series UID query
 * and the full metadata query. The metadata query must bind a parameter under the name passed in.
 * getMetadata also logs how long its query took, even when it fails.
 */
package com.ellerel.pacs.gateway.dcm4chee.dao.jpa;

import com.ellerel.pacs.gateway.dcm4chee.dao.SeriesDao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SeriesDaoBaseJpa implements SeriesDao {

    private static final Logger LOG = LoggerFactory.getLogger(SeriesDaoBaseJpa.class);

    protected EntityManagerFactory emf;

    public SeriesDaoBaseJpa(EntityManagerFactory emf) {
        this.emf = emf;
    }

    protected abstract String getSeriesPksByStudyOrderByJpql();

    protected abstract String getMetadataJpql(String uid);

    @Override
    public List<String> getSeriesUidsByStudyUid(String studyUid) {
        EntityManager em = emf.createEntityManager();
        // Series with modality KO or PR are excluded, while series with no modality are kept. The
        // subclass text is appended right after the trailing space of this filter.
        String hql = "select sr.uid from Study st, Series sr where sr.studyFk = st.pk and st.uid = :uid and (sr.modality is null or (sr.modality!='KO' AND sr.modality!='PR')) " + getSeriesPksByStudyOrderByJpql();
        try {
            return em.createQuery(hql).setParameter("uid", studyUid).getResultList();
        } finally {
            em.close();
        }
    }

    @Override
    public Integer getSeriesPkByIuid(String seriesIuid) {
        String jpql = "select se.pk from Series as se where se.uid = :uid";
        EntityManager em = emf.createEntityManager();
        try {
            return em.createQuery(jpql, Integer.class).setParameter("uid", seriesIuid).getSingleResult();
        } catch (NoResultException e) {
            return null;
        } finally {
            em.close();
        }
    }

    @Override
    public List<Object[]> getMetadata(String uid) {
        long start = System.currentTimeMillis();
        String paramName = "uid";
        EntityManager em = emf.createEntityManager();
        try {
            // The parameter name is handed to the subclass so that the query text and the binding
            // here always agree.
            return em.createQuery(getMetadataJpql(paramName)).setParameter(paramName, uid).getResultList();
        } finally {
            em.close();
            LOG.info("Get series metadata duration using hql query: {} ms", (System.currentTimeMillis() - start));
        }
    }
}
