/*
 * Looks up instances through JPA, each method opening its own entity manager from the shared
 * factory and closing it in a finally block. Single-row lookups return null when no row matches
 * instead of throwing. Subclasses may override the two protected JPQL builders to fit their entity
 * model, but the text must keep the parameter name uid that the callers bind.
 */
package com.ellerel.pacs.gateway.dcm4chee.dao.jpa;

import com.ellerel.pacs.gateway.dcm4chee.dao.InstanceDao;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;

public abstract class InstanceDaoBaseJpa implements InstanceDao {

    protected EntityManagerFactory emf;

    public InstanceDaoBaseJpa(EntityManagerFactory emf) {
        this.emf = emf;
    }

    protected String getPkByIuidJpql() {
        return "select pk from Instance i where i.sopIuid = :uid";
    }

    @Override
    public Integer getPkByIuid(String iuid) {

        EntityManager em = emf.createEntityManager();
        try {
            // getSingleResult throws NoResultException on zero rows, which the catch below turns
            // into null.
            return em.createQuery(getPkByIuidJpql(), Integer.class).setParameter("uid", iuid).getSingleResult();
        } catch (NoResultException e) {
            return null;
        } finally {
            em.close();
        }
    }

    @Override
    public String getIuidByPk(Integer pk) {
        EntityManager em = emf.createEntityManager();
        String jpql = "select i.sopIuid from Instance i where i.pk = :pk";
        try {
            return em.createQuery(jpql, String.class).setParameter("pk", pk).getSingleResult();
        } catch (NoResultException e) {
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * The left joins still produce a row for an instance that has no series or study, so the
     * result is then a null UID rather than NoResultException.
     */
    protected String getStudyUidByInstanceUidJpql() {
        return "select s.uid from Instance i left join i.series se left join se.study s where i.sopIuid = :uid";
    }

    @Override
    public String getStudyUidByInstanceUid(String instanceUid) {
        EntityManager em = emf.createEntityManager();
        try {
            return em.createQuery(getStudyUidByInstanceUidJpql(), String.class).setParameter("uid", instanceUid).getSingleResult();
        } catch (NoResultException e) {
            return null;
        } finally {
            em.close();
        }
    }
}
