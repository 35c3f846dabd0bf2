package com.ellerel.pacs.gateway.dcm4chee5.dao.jpa;

import com.ellerel.pacs.gateway.dcm4chee.dao.jpa.InstanceDaoBaseJpa;
import com.ellerel.pacs.gateway.dcm4chee5.entity.Instance;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;

public class InstanceDaoJpa extends InstanceDaoBaseJpa {

    public InstanceDaoJpa(EntityManagerFactory emf) {
        super(emf);
    }

    /**
     * The instance comes with its location, series, study and patient, which are all read after
     * the entity manager is closed. No match returns null.
     */
    @Override
    public Instance getInstance(String uid) {
        EntityManager em = this.emf.createEntityManager();
        try {
            return em.createQuery("from Instance where sopIuid = :uid", Instance.class)
                    .setParameter("uid", uid)
                    .getSingleResult();
        } catch (NoResultException noResultException) {
            return null;
        } finally {
            em.close();
        }
    }
}
