/*
 * Restricts instance lookups to rows whose replaced flag is 0: two inherited JPQL strings get an
 * extra condition, and getInstance runs its own query with the same condition.
 */
package com.ellerel.pacs.gateway.dcm4chee4.dao.jpa;

import com.ellerel.pacs.gateway.dcm4chee.dao.jpa.InstanceDaoBaseJpa;
import com.ellerel.pacs.gateway.dcm4chee4.entity.Instance;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;

public class InstanceDaoJpa extends InstanceDaoBaseJpa {

    public InstanceDaoJpa(EntityManagerFactory emf) {
        super(emf);
    }

    @Override
    protected String getPkByIuidJpql() {
        // The appended text starts with "and" and uses alias i, so the inherited string must end
        // inside a where clause on alias i.
        return super.getPkByIuidJpql() + " and i.replaced = 0";
    }

    @Override
    protected String getStudyUidByInstanceUidJpql() {
        return super.getStudyUidByInstanceUidJpql() + " and i.replaced = 0";
    }

    @Override
    public Instance getInstance(String uid) {
        // A new entity manager is opened for each call and closed in finally, including when the
        // query throws.
        EntityManager em = this.emf.createEntityManager();

        var jpql = "from Instance where sopIuid = :uid and replaced = 0";

        try {
            return em.createQuery(jpql, Instance.class)
                    .setParameter("uid", uid)
                    .getSingleResult();
        } catch (NoResultException noResultException) {
            // No matching row gives null; more than one match still throws from getSingleResult.
            return null;
        } finally {
            em.close();
        }
    }
}
