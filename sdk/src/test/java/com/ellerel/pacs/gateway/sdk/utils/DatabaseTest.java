/*
 * Checks that Database derives its JDBC URL, Hibernate dialect and driver class from the database
 * type, host and name, and that an unrecognised type fails.
 */
package com.ellerel.pacs.gateway.sdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DatabaseTest {

    /**
     * Every case shares the same host and name, so each expected URL differs only by the pattern
     * of its type.
     */
    private static Database database(String type) {
        Database database = new Database();
        database.setDatabaseType(type);
        database.setDatabaseHost("dbhost:3306");
        database.setDatabaseName("pacs");
        return database;
    }

    @Test
    public void urlDialectAndDriverPerType() {
        Database mysql = database("mysql");
        assertEquals("jdbc:mysql://dbhost:3306/pacs", mysql.getDatabaseUrl());
        assertEquals("org.hibernate.dialect.MySQLDialect", mysql.getDatabaseDialect());
        assertEquals("com.mysql.jdbc.Driver", mysql.getDatabaseDriver());

        // For OCI8 and h2 the URL holds the host but not the name "pacs", and the Oracle dialect
        // is not checked.
        Database oracle = database("OCI8");
        assertEquals("jdbc:oracle:thin:@dbhost:3306", oracle.getDatabaseUrl());
        assertEquals("oracle.jdbc.driver.OracleDriver", oracle.getDatabaseDriver());

        Database h2 = database("h2");
        assertEquals("jdbc:h2:dbhost:3306", h2.getDatabaseUrl());
        assertEquals("org.hibernate.dialect.H2Dialect", h2.getDatabaseDialect());
        assertEquals("org.h2.Driver", h2.getDatabaseDriver());
    }

    @Test(expected = NullPointerException.class)
    public void unknownTypeHasNoUrl() {
        database("postgres").getDatabaseUrl();
    }
}
