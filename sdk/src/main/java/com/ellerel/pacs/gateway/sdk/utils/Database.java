/*
 * Holds one set of database connection settings and resolves the JDBC URL, Hibernate dialect and
 * driver class from a static table keyed by the upper-cased database type, with MYSQL, OCI8 and H2
 * as the keys. The URL comes from substituting host and database name into the type's template.
 * The type must be set to one of those keys before getDatabaseUrl, getDatabaseDialect or
 * getDatabaseDriver is called; otherwise the lookup yields null and the getter throws
 * NullPointerException.
 */
package com.ellerel.pacs.gateway.sdk.utils;

import java.util.HashMap;
import java.util.Map;

public class Database {

    /**
     * Filled once in the static block below and only read afterwards.
     */
    private static final Map<String, DatabaseDescriptor> DATABASE_DESCRIPTORS = new HashMap<>();

    static {
        DATABASE_DESCRIPTORS.put(
            "MYSQL",
            new DatabaseDescriptor(
                "jdbc:mysql://{host}/{dbName}",
                "org.hibernate.dialect.MySQLDialect",
                "com.mysql.jdbc.Driver"
            )
        );

        DATABASE_DESCRIPTORS.put(
            "OCI8",
            new DatabaseDescriptor(
                "jdbc:oracle:thin:@{host}",
                "org.hibernate.dialect.Oracle10gDialect",
                "oracle.jdbc.driver.OracleDriver"
            )
        );

        DATABASE_DESCRIPTORS.put(
            "H2",
            new DatabaseDescriptor(
                "jdbc:h2:{host}",
                "org.hibernate.dialect.H2Dialect",
                "org.h2.Driver"
            )
        );
    }

    /**
     * Every setting defaults to "" so getters return empty strings until set; a null type makes
     * getDatabaseType throw on toUpperCase.
     */
    private String databaseType = "";
    private String databaseHost = "";
    private String databaseName = "";
    private String databaseUser = "";
    private String databasePassword = "";
    private Boolean logSql = false;

    public String getDatabaseType() {
        // Upper-casing lets "mysql" or "MySql" find the MYSQL key; it uses the default locale.
        return databaseType.toUpperCase();
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public void setDatabaseHost(String databaseHost) {
        this.databaseHost = databaseHost;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public void setDatabaseUser(String databaseUser) {
        this.databaseUser = databaseUser;
    }

    public void setDatabasePassword(String databasePassword) {
        this.databasePassword = databasePassword;
    }

    public String getDatabaseHost() {
        return databaseHost;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getDatabaseUser() {
        return databaseUser;
    }

    public String getDatabasePassword() {
        return databasePassword;
    }

    public Boolean getLogSql() {
        return logSql;
    }

    public void setLogSql(Boolean logSql) {
        this.logSql = logSql;
    }

    public String getDatabaseUrl() {
        String url = DATABASE_DESCRIPTORS.get(getDatabaseType()).url;
        url = url.replace("{host}", getDatabaseHost());
        url = url.replace("{dbName}", getDatabaseName());

        return url;
    }

    public String getDatabaseDialect() {
        return DATABASE_DESCRIPTORS.get(getDatabaseType()).dialect;
    }

    public String getDatabaseDriver() {
        return DATABASE_DESCRIPTORS.get(getDatabaseType()).driver;
    }

    /**
     * Immutable url template, dialect class name and driver class name for one database type.
     */
    private static final class DatabaseDescriptor {
        private final String url;
        private final String dialect;
        private final String driver;

        public DatabaseDescriptor(final String url, final String dialect, final String driver) {
            this.url = url;
            this.dialect = dialect;
            this.driver = driver;
        }
    }

}
