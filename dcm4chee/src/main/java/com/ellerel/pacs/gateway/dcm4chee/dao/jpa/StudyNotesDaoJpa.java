/*
 * Probes once, at construction, whether study notes can be queried, and caches the answer for
 * isSupported.
 */
package com.ellerel.pacs.gateway.dcm4chee.dao.jpa;

import com.ellerel.pacs.gateway.dcm4chee.dao.StudyNotesDao;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudyNotesDaoJpa implements StudyNotesDao {
    private static final Logger LOG = LoggerFactory.getLogger(StudyNotesDaoJpa.class);

    protected EntityManagerFactory emf;

    /**
     * Written only by init, which the constructor runs before the object is handed out.
     */
    private boolean supported;

    public StudyNotesDaoJpa(EntityManagerFactory emf) {
        this.emf = emf;
        init();
    }

    public void init() {

        LOG.info("Checking if study notes supportable.");
        EntityManager em = emf.createEntityManager();
        try {
            // Any PersistenceException from this probe marks notes unsupported instead of failing
            // construction. Calling init again repeats the check and overwrites the flag.
            em.createQuery("select count (*) from StudyNotes").getSingleResult();
            this.supported = true;
            LOG.warn("Study notes supported.");
        } catch (PersistenceException e) {
            this.supported = false;
            LOG.warn("Study notes unsupported. Cause: {}", e.toString());
        } finally {
            em.close();
        }
    }

    @Override
    public boolean isSupported() {
        return this.supported;
    }
}
