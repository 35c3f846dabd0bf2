package com.ellerel.pacs.gateway.pacsonecore.utils;

import com.ellerel.pacs.gateway.sdk.utils.Database;

import java.util.HashMap;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceUnitInfo;

import org.hibernate.jpa.HibernatePersistenceProvider;

/**
 * Wraps PACS one database connection.
 * For managing and settings connection entity manager.
 */
public class ConnectionManager {
    /* PACS database connection entity manager.*/
    private EntityManager entityManager = null;
    private EntityManagerFactory entityManagerFactory = null;

    /* Provided PACS database connection settings.*/
    public Database dbSettings = null;

    /**
     * Initializes database connection arguments.
     * @param unitName pacs database unit name.
     * @param dbSettings database options.
     * @param entityNames for alias names of database tables.
     * @throws IllegalArgumentException when args are invalid.
     */
    public ConnectionManager(String unitName, Database dbSettings, List<String> entityNames)
    {
        // A null unitName throws NullPointerException here, not IllegalArgumentException.
        if(unitName.isEmpty()) {
            throw new IllegalArgumentException("Missing Pacs unit name");
        }
        if(dbSettings == null) {
            throw new IllegalArgumentException("Missing database settings");
        }
        if(entityNames == null || entityNames.size() == 0) {
            throw new IllegalArgumentException("Missing Pacs entity names");
        }

        PersistenceUnitInfo persistenceInfo = new ConnectionPersistenceUnitInfo(unitName, entityNames);
        try {
            // Settings are stored before the factory is built. If the build fails, the constructor
            // throws, so no half-built manager is returned.
            this.dbSettings = dbSettings;

            HashMap<String, Object> options = new HashMap<>();
            options.put("javax.persistence.jdbc.driver", dbSettings.getDatabaseDriver());
            options.put("javax.persistence.jdbc.url", dbSettings.getDatabaseUrl());
            options.put("javax.persistence.jdbc.user", dbSettings.getDatabaseUser());
            options.put("javax.persistence.jdbc.password", dbSettings.getDatabasePassword());
            options.put("hibernate.dialect", dbSettings.getDatabaseDialect());
            options.put("hibernate.show_sql", dbSettings.getLogSql());
            // Each JDBC statement commits on its own. Writes such as marking a study reviewed need
            // no explicit transaction.
            options.put("hibernate.transaction.auto_close_session", true);
            options.put("hibernate.connection.autocommit", true);
            // Driver option: all-zero date values are read as null instead of failing.
            options.put("hibernate.connection.zeroDateTimeBehavior", "convertToNull");

            entityManagerFactory = new HibernatePersistenceProvider()
                    .createContainerEntityManagerFactory(
                            persistenceInfo,
                            options
                    );
        }
        catch(Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @return the factory that the entity managers come from.
     */
    public EntityManagerFactory getEntityManagerFactory() {
        return entityManagerFactory;
    }

    /**
     * @return database entity manager for performing its actions.
     */
    public EntityManager getEntityManager() {
        // One EntityManager is kept and handed to every caller. A new one is created only when
        // none exists or the current one has been closed.
        if (entityManager == null || !entityManager.isOpen()) {
            if (entityManagerFactory != null) {
                entityManager = entityManagerFactory.createEntityManager();
            }
        }
        if (entityManager == null) {
            throw new RuntimeException("Fails to create EntityManager");
        }

        return entityManager;
    }
}
