package com.ellerel.pacs.gateway.plugin.dcm4chee2;

import com.ellerel.pacs.gateway.plugin.dcm4chee2.entity.FileEntity;
import com.ellerel.pacs.gateway.plugin.dcm4chee2.entity.FileSystemEntity;
import com.ellerel.pacs.gateway.plugin.dcm4chee2.entity.InstanceEntity;
import com.ellerel.pacs.gateway.plugin.dcm4chee2.entity.PatientEntity;
import com.ellerel.pacs.gateway.plugin.dcm4chee2.entity.SeriesEntity;
import com.ellerel.pacs.gateway.plugin.dcm4chee2.entity.StudyEntity;

import javax.persistence.EntityManagerFactory;

import org.hibernate.cfg.Configuration;

/**
 * Builds the entity manager factory of a storage: a Hibernate session factory over the plug-in's
 * entities with a c3p0 connection pool. Hibernate takes the JDBC driver and the dialect from the
 * URL's database.
 */
public class JPAManager
{
    private JPAManager()
    {
    }

    public static EntityManagerFactory createEntityManagerFactory(Config config)
    {
        return new Configuration()
                .addAnnotatedClass(StudyEntity.class)
                .addAnnotatedClass(PatientEntity.class)
                .addAnnotatedClass(SeriesEntity.class)
                .addAnnotatedClass(InstanceEntity.class)
                .addAnnotatedClass(FileEntity.class)
                .addAnnotatedClass(FileSystemEntity.class)
                .setProperty("hibernate.connection.url", config.getUrl())
                .setProperty("hibernate.connection.username", config.getUsername())
                .setProperty("hibernate.connection.password", config.getPassword())
                .setProperty("hibernate.generate_statistics", String.valueOf(config.isEnableStatistics()))
                .setProperty("hibernate.c3p0.idle_test_period", String.valueOf(config.getIdleConnectionTestPeriod()))
                .buildSessionFactory();
    }
}
