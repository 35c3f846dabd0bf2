/*
 * Serves study counts, study metadata, search and per-study series data through JPA, each call
 * opening its own entity manager from the shared factory and closing it in finally. Subclasses
 * supply the JPQL text, the conversion of the date parameter, the search where clause and the
 * binding of search parameters. This class runs the queries and logs the duration of most of them.
 * The study notes DAO is only stored here for subclasses.
 */
package com.ellerel.pacs.gateway.dcm4chee.dao.jpa;

import com.ellerel.pacs.gateway.dcm4chee.dao.StudyDao;
import com.ellerel.pacs.gateway.dcm4chee.dao.StudyNotesDao;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StudyDaoBaseJpa implements StudyDao {
    private static final Logger LOG = LoggerFactory.getLogger(StudyDaoBaseJpa.class);

    protected EntityManagerFactory emf;
    protected StudyNotesDao studyNotesDao;

    public StudyDaoBaseJpa(EntityManagerFactory emf, StudyNotesDao studyNotesDao) {
        this.emf = emf;
        this.studyNotesDao = studyNotesDao;
    }


    protected abstract String getStudyCountsByIntervalJpql(String dateParamName);

    /**
     * Converts a cut-off date into whatever type the interval query's date parameter expects.
     */
    protected abstract Object getStudyCountsDateParameter(LocalDate date);

    protected abstract String getMetadataJpql(String paramName, boolean disableModalitiesFilter);

    protected abstract String getStudiesSearchJpql(String whereClause);

    /**
     * Receives the same form, possibly null, that setStudySearchQueryParameters gets next, so both
     * must agree on which parameters the where clause declares.
     */
    protected abstract String getStudySearchWhereClause(StudySearchForm searchForm);

    protected abstract void setStudySearchQueryParameters(StudySearchForm searchForm, Query query);

    @Override
    public Map<String, Integer> getStudyCounts() {
        long start = System.currentTimeMillis();
        Map<String, Integer> result = null;
        EntityManager em = emf.createEntityManager();

        String dateParamName = "date";

        String hqlAll = "select count(*) from Study";
        String hqlInterval = getStudyCountsByIntervalJpql(dateParamName);
        LocalDate now = LocalDate.now();
        try {
            // The same interval query runs five times, once per cut-off: today, two days back, six
            // days back, one month back and one year back. These are stored under d1, d3, w1, m1
            // and y1. Each count arrives as a Long and is narrowed to int.
            int d1 = ((Long) em.createQuery(hqlInterval).setParameter(dateParamName, getStudyCountsDateParameter(now)).getSingleResult()).intValue();
            int d3 = ((Long) em.createQuery(hqlInterval).setParameter(dateParamName, getStudyCountsDateParameter(now.minusDays(2))).getSingleResult()).intValue();
            int w1 = ((Long) em.createQuery(hqlInterval).setParameter(dateParamName, getStudyCountsDateParameter(now.minusDays(6))).getSingleResult()).intValue();
            int m1 = ((Long) em.createQuery(hqlInterval).setParameter(dateParamName, getStudyCountsDateParameter(now.minusMonths(1))).getSingleResult()).intValue();
            int y1 = ((Long) em.createQuery(hqlInterval).setParameter(dateParamName, getStudyCountsDateParameter(now.minusYears(1))).getSingleResult()).intValue();
            // The any count ignores dates and covers every study row.
            int any = ((Long) em.createQuery(hqlAll).getSingleResult()).intValue();
            result = new HashMap<String, Integer>();
            result.put("d1", d1);
            result.put("d3", d3);
            result.put("w1", w1);
            result.put("m1", m1);
            result.put("y1", y1);
            result.put("any", any);
            return result;
        } finally {
            em.close();
            LOG.info("Get study counts duration using jpql query: {} ms", (System.currentTimeMillis() - start));
        }
    }

    @Override
    public List<Object[]> getStudyMetadata(String studyUid, boolean disableModalitiesFilter) {
        long start = System.currentTimeMillis();
        EntityManager em = emf.createEntityManager();
        String paramName = "uid";
        try {
            // Binds the literal uid, which equals paramName, the name passed to the subclass query
            // builder.
            return em.createQuery(getMetadataJpql(paramName, disableModalitiesFilter)).setParameter("uid", studyUid).getResultList();
        } finally {
            em.close();
            LOG.info("Get study metadata duration using jpql query: {} ms", (System.currentTimeMillis() - start));
        }
    }

    @Override
    public List<Object[]> search(StudySearchForm searchForm) {
        long start = System.currentTimeMillis();

        EntityManager em = emf.createEntityManager();

        List<Object[]> result = null;

        // A null form or a non-positive row count means the search is not limited.
        int rowCount = searchForm!= null ? searchForm.getRowCount() : 0;
        try {
            Query query = em.createQuery(getStudiesSearchJpql(getStudySearchWhereClause(searchForm)));
            setStudySearchQueryParameters(searchForm, query);
            // Fetching one row more than requested lets a caller tell that more results exist. For
            // a rowCount of 50, up to 51 rows come back.
            result = rowCount >0 ? query.setMaxResults(rowCount + 1).getResultList() : query.getResultList();
            return result;
        } finally {
            em.close();
            LOG.info("Search studies duration using jpql query: {} ms", (System.currentTimeMillis() - start));
        }
    }

    @Override
    public List<Object[]> getSeriesDataOfStudy(Integer studyPk) {
        EntityManager em = emf.createEntityManager();
        try {
            // Rows are pairs of modality and source AE title, ordered by series number with pk
            // breaking ties. Unlike the other queries, this one is not timed.
            return em.createQuery("select modality, srcAETitle from Series where studyFk = :pk order by seriesNo, pk").setParameter("pk", studyPk)
                    .getResultList();
        } finally {
            em.close();
        }
    }
}
