package com.ellerel.pacs.gateway.dcm4chee5.utils;

import com.ellerel.pacs.gateway.pacsonecore.utils.ConnectionManager;
import com.ellerel.pacs.gateway.sdk.utils.Database;

import java.util.Arrays;

import javax.persistence.EntityManagerFactory;

/**
 * Holds the entity manager factory of the dcm4chee5 database, which the DAOs read when they are
 * built. Each call of setEntityManagerFactory builds a new factory.
 */
public class JpaConfiguration {

    private static EntityManagerFactory entityManagerFactory;

    public static void setEntityManagerFactory(Database dbSettings) {
        entityManagerFactory = new ConnectionManager("Dcm4chee5-" + System.currentTimeMillis(), dbSettings, Arrays.asList(
                "com.ellerel.pacs.gateway.dcm4chee5.entity.Study",
                "com.ellerel.pacs.gateway.dcm4chee5.entity.Series",
                "com.ellerel.pacs.gateway.dcm4chee5.entity.Instance",
                "com.ellerel.pacs.gateway.dcm4chee5.entity.Location",
                "com.ellerel.pacs.gateway.dcm4chee5.entity.Patient",
                "com.ellerel.pacs.gateway.dcm4chee5.entity.PatientId",
                "com.ellerel.pacs.gateway.dcm4chee5.entity.PersonName",
                // the notes probe of StudyNotesDaoJpa needs it mapped, whether or not the table exists
                "com.ellerel.pacs.gateway.dcm4chee.entity.StudyNotes"
        )).getEntityManagerFactory();
    }

    public static EntityManagerFactory getEntityManagerFactory() {
        return entityManagerFactory;
    }
}
