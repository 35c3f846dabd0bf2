/*
 * Runs HQL queries through the shared entity manager for one series' instances with series and
 * patient details, and for the series UIDs of a study. The metadata query is timed and its
 * duration logged only when info logging is enabled. Query failures are rethrown wrapped in a
 * RuntimeException.
 */
package com.ellerel.pacs.gateway.pacsonecore.dao.hibernate;

import com.ellerel.pacs.gateway.pacsonecore.dao.SeriesDao;
import com.ellerel.pacs.gateway.pacsonecore.utils.ConnectionManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeriesDaoHibernate implements SeriesDao {

    private static final Logger LOG = LoggerFactory.getLogger(SeriesDaoHibernate.class);

    private ConnectionManager connection;

    public SeriesDaoHibernate(ConnectionManager connection) {
        this.connection = connection;
    }

    @Override
    public List<Object[]> getMetadata(String seriesUid) {
        // start stays 0 when info logging is off; the duration is logged only under the same
        // check, so the unset value is not reported.
        long start = 0L;
        if (LOG.isInfoEnabled()) {
            start = System.currentTimeMillis();
        }
        List<Object[]> result;
        try {
            StringBuilder hql = new StringBuilder();
            hql.append("select ");
            hql.append("se.uid, se.modality, se.description, ");
            hql.append("i.sopIuid, i.sopCuid, i.path, i.bitsStored, i.numFrames, i.fileTsUid, ");
            hql.append("p.id, p.lastname, p.firstname, ");
            // Casting makes the sort numeric: if instNo is stored as text, "10" then sorts after
            // "9" instead of before "2".
            hql.append("cast(i.instNo as integer) as instanceNo ");
            hql.append("from Study s, Series se ");
            hql.append("join se.instance i ");
            hql.append("join s.patient p ");
            // The study is matched through studyUid and the instances and patient through inner
            // joins, so a series without instances or without a matching study returns an empty
            // list.
            hql.append("where se.uid = :uid and s.uid = se.studyUid ");
            // desc applies only to time: rows sort by instance number ascending, then date
            // ascending, then time descending.
            hql.append("order by instanceNo, i.date, i.time desc");

            // No max-results limit, so every instance of the series comes back as its own
            // thirteen-element row.
            result = connection.getEntityManager().createQuery(hql.toString()).setParameter("uid", seriesUid).getResultList();
        } catch(Throwable e) {
            throw new RuntimeException(e);
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("Get series metadata duration using hql query: {} ms", System.currentTimeMillis() - start);
        }
        return result;
    }

    @Override
    public List<String> getSeriesPksByStudy(String studyUid) {
        try {
            // The explicit IS NULL test keeps series with no modality, since a != comparison
            // against NULL is never true and would drop them; only KO and PR series are excluded,
            // and results follow seriesNo.
            String hql = "select se.uid from Study as st, Series as se "
                    + "where se.studyUid=st.uid and st.uid=:uid and (se.modality IS NULL or (se.modality!='KO' AND se.modality!='PR')) ORDER BY se.seriesNo";

            return connection.getEntityManager().createQuery(hql).setParameter("uid", studyUid).getResultList();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
