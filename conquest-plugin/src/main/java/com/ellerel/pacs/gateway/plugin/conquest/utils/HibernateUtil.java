/*
 * Builds Hibernate session factories for the study database and caches one per storage ID.
 * getSessionFactory checks the cache and calls createSessionFactory when the entry is missing or
 * closed. That method rewrites the JDBC URL with timezone options and passes it to
 * getConfiguration, which registers the four entity classes, sets the Hikari pool and picks a
 * dialect and driver from the URL prefix. The cache is a static map shared by every caller in the
 * process.
 */
package com.ellerel.pacs.gateway.plugin.conquest.utils;

import com.ellerel.pacs.gateway.plugin.conquest.entities.ImageEntity;
import com.ellerel.pacs.gateway.plugin.conquest.entities.PatientEntity;
import com.ellerel.pacs.gateway.plugin.conquest.entities.SeriesEntity;
import com.ellerel.pacs.gateway.plugin.conquest.entities.StudyEntity;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StringType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HibernateUtil {

    /**
     * Keyed by storage ID, not by URL, so later calls with the same ID get the cached factory even
     * if the URL or credentials differ.
     */
    private static final Map<String, SessionFactory> sessionsFactories = new HashMap<>();

    private static final Logger log = LoggerFactory.getLogger(HibernateUtil.class);

    private HibernateUtil() {
        // Utility class
    }

    /**
     * Gets cached session factory for the given storage, creating a new one if missing or closed
     */
    public static SessionFactory getSessionFactory(String storageId, String url, String username, String password) {
        // A cached factory that was closed elsewhere is replaced by a new one under the same key.
        SessionFactory currentSessionFactory = sessionsFactories.get(storageId);

        if (currentSessionFactory == null || currentSessionFactory.isClosed()) {
            currentSessionFactory = createSessionFactory(url, username, password);
            sessionsFactories.put(storageId, currentSessionFactory);
        }
        return currentSessionFactory;
    }

    /**
     * Creates new session factory for connection with MySQL, PostgreSQL, MSSQL or DBF database
     * @param url Server host address. E.g jdbc:mysql://hostname:port/Database_Name.
     * @param username Server credentials. Valid username for Server
     * @param password Server credentials. Valid password for Server
     * @return  new SessionFactory
     */
    private static SessionFactory createSessionFactory(String url, String username, String password) {

        String connectionString;
        // An empty array means the URL has no query part, which selects the second branch below.
        String[] connectionStringArray = getConnectionString(url);

        if (connectionStringArray.length > 1) {
            // Inserts the timezone and reconnect options ahead of the caller's own query options.
            // For example, a URL ending in "/db?x=1" becomes one ending in
            // "/db?useJDBCCompliantTimezoneShift=true&serverTimezone=UTC&autoReconnect=true&x=1".
            connectionString = connectionStringArray[0]
                    + "?useJDBCCompliantTimezoneShift=true&serverTimezone=UTC&autoReconnect=true&"
                    + connectionStringArray[1];
        } else {
            // Without a query part the options are appended directly, and autoReconnect is not
            // added.
            connectionString = url + "?useJDBCCompliantTimezoneShift=true&serverTimezone=UTC";
        }

        if (log.isDebugEnabled()) {
            // Only whether a password was given is logged, never its value.
            log.debug("Trying to create session factory with credentials: url={} username:{} password:{}", connectionString, username, !password.isEmpty());
        }

        return getConfiguration(connectionString, username, password).buildSessionFactory();
    }

    /**
     * Creates Configuration for connection with MySQL, PostgreSQL, MSSQL or DBF database
     *
     * @param connectionString JDBC connection string of the database
     * @param username         Database credentials. Valid username for DB
     * @param password         Database credentials. Valid password for DB
     * @return Configuration object that holds information about SessionFactory for database
     */
    private static Configuration getConfiguration(String connectionString, String username, String password) {
        log.debug(connectionString);

        // All four entities must be registered here, because the relations and filters on each
        // refer to the others.
        Configuration cfg = new Configuration()
                .addAnnotatedClass(StudyEntity.class)
                .addAnnotatedClass(PatientEntity.class)
                .addAnnotatedClass(SeriesEntity.class)
                .addAnnotatedClass(ImageEntity.class)
                // basic hibernate settings
                .setProperty("hibernate.hikari.connectionTimeout", "2000") // -> 2 seconds
                .setProperty("hibernate.hikari.minimumIdle", "0")
                .setProperty("hibernate.hikari.maximumPoolSize", "30")
                .setProperty("hibernate.hikari.idleTimeout", "300000") // -> 5 minutes
                .setProperty("hibernate.connection.provider_class",
                        "org.hibernate.hikaricp.internal.HikariCPConnectionProvider")
                .setProperty("hibernate.current_session_context_class",
                        "org.hibernate.context.internal.ThreadLocalSessionContext")
                .setProperty("hibernate.hikari.jdbcUrl", connectionString)
                .setProperty("hibernate.hikari.username", username)
                .setProperty("hibernate.hikari.password", password)
                .setProperty("hibernate.hikari.connectionTestQuery", "SELECT 1")
                .setProperty("hibernate.hikari.dataSource.cachePrepStmts", "false")
                .setProperty("hibernate.hikari.dataSource.prepStmtCacheSize", "250")
                .setProperty("hibernate.hikari.dataSource.prepStmtCacheSqlLimit", "2048")
                .setProperty("hibernate.hikari.dataSource.useServerPrepStmts", "true");

        // db specific properties
        if (connectionString.contains("jdbc:mysql")) {
            // The database type is found by substring match on the URL, tested in this order.
            // GROUP_CONCAT_DISTINCT is registered only for MySQL and PostgreSQL, mapping to
            // group_concat and array_agg joined by ", " respectively.
            cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQLDialect")
                    .setProperty("hibernate.connection.driver_class", "com.mysql.cj.jdbc.Driver")
                    .addSqlFunction("GROUP_CONCAT_DISTINCT", new SQLFunctionTemplate(new StringType(),
                            "group_concat(distinct ?1)")) ;
        } else if (connectionString.contains("jdbc:postgresql")) {
            cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL82Dialect")
                    .setProperty("hibernate.connection.driver_class", "org.postgresql.Driver")
                    .addSqlFunction("GROUP_CONCAT_DISTINCT", new SQLFunctionTemplate(new StringType(),
                            "array_to_string(array_agg(distinct ?1), ', ')"));
        } else if (connectionString.contains("jdbc:sqlserver")) {
            cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.SQLServerDialect")
                    .setProperty("hibernate.connection.driver_class", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } else if (connectionString.contains("jdbc:dbf")) {
            cfg.setProperty("hibernate.dialect", "com.valsalia.support.hibernate.HxttDbfDialect")
                    .setProperty("hibernate.connection.driver_class", "com.valsalia.sql.dbf.DBFDriver");
            log.debug("DBF = HxttDbfDialect");
        } else {
            // Any other URL prefix stops factory creation with an unchecked exception.
            throw new ConquestPluginException("Unsupported DBMS in the connection string");
        }

        // print SQL queries if log level is set to TRACE
        if (log.isTraceEnabled()) {
            // SQL echo and statistics are switched on only when this class's logger is at TRACE.
            cfg.setProperty("hibernate.show_sql", "true")
                    .setProperty("hibernate.format_sql", "true")
                    .setProperty("hibernate.generate_statistics", "true");
        }

        return cfg;
    }

    /**
     * Splits on every "?", so a URL with a single "?" yields the base and its query string as two
     * elements.
     */
    private static String[] getConnectionString(String url) {
        if (!url.isEmpty() && url.contains("?")) {
            return url.split("\\?");
        } else {
            return new String[]{};
        }
    }

}
