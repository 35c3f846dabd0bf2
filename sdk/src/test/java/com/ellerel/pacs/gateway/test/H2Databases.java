package com.ellerel.pacs.gateway.test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Test helper shared by the database backends' tests: in-memory H2 databases loaded with a
 * stubs/db schema.
 */
public final class H2Databases {

    private H2Databases() {
    }

    /**
     * Loads the schema file into a new in-memory database, kept until the JVM ends, and returns
     * the host setting that Database type H2 takes for it.
     */
    public static String load(String name, String schemaPath) throws SQLException {
        String host = "mem:" + name + ";MODE=MySQL;DB_CLOSE_DELAY=-1";
        execute(host, "RUNSCRIPT FROM '" + schemaPath + "'");
        return host;
    }

    public static void execute(String host, String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + host, "sa", "");
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * The first column of the first row, or null.
     */
    public static String queryString(String host, String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + host, "sa", "");
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(sql)) {
            return rows.next() ? rows.getString(1) : null;
        }
    }
}
