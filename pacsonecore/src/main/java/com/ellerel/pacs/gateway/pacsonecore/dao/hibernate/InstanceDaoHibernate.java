/*
 * Runs HQL queries through the shared entity manager to fetch one instance's file details,
 * optionally with its patient's id and name, or the UID of the study it belongs to. Each query
 * binds the UID as a named parameter and keeps at most one row. Any failure is rethrown wrapped in
 * a RuntimeException.
 */
package com.ellerel.pacs.gateway.pacsonecore.dao.hibernate;

import com.ellerel.pacs.gateway.pacsonecore.dao.InstanceDao;
import com.ellerel.pacs.gateway.pacsonecore.utils.ConnectionManager;

import java.util.List;

public class InstanceDaoHibernate implements InstanceDao {

    private ConnectionManager connection;

    public InstanceDaoHibernate(ConnectionManager connection) {
        this.connection = connection;
    }

    @Override
    public List<Object[]> getMetadata(String instanceUid) {
        try {
            String hql = "select i.sopIuid, i.sopCuid, i.path, i.bitsStored, i.numFrames, i.fileTsUid from Instance as i "
                    + "where i.sopIuid=:uid";

            // With a max of one result the list holds zero or one row; no match gives an empty
            // list, and a match is a six-element array in select order.
            return connection.getEntityManager().createQuery(hql).setParameter("uid", instanceUid).setMaxResults(1).getResultList();
        } catch (Throwable e) {
            // Catching Throwable also wraps Errors, so callers only ever see an unchecked
            // RuntimeException carrying the original as its cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Object[]> getMetadataWithPatient(String instanceUid) {
        try {
            // Left joins keep the instance row even when its series, study or patient is absent;
            // the three patient columns are then null in the nine-element row.
            String hql = "select i.sopIuid, i.sopCuid, i.path, i.bitsStored, i.numFrames, i.fileTsUid, p.id, p.lastname, p.firstname"
                    + " from Instance as i"
                    + " left join i.series sr"
                    + " left join sr.study s"
                    + " left join s.patient p"
                    + " where i.sopIuid=:uid";

            return connection.getEntityManager().createQuery(hql.toString()).setParameter("uid", instanceUid).setMaxResults(1).getResultList();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<String> getStudyUidByInstanceUid(String instanceUid) {
        try {
            // The implicit joins in the where clause are inner joins, so an instance whose series
            // or study has no matching row yields an empty list rather than a null UID.
            String hql = "select st.uid from Instance as ii, Series as ss, Study as st "
                    + "where ii.seriesUid=ss.uid and ss.studyUid=st.uid and ii.sopIuid=:uid";

            return connection.getEntityManager().createQuery(hql).setParameter("uid", instanceUid).setMaxResults(1).getResultList();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
