package com.ellerel.pacs.gateway.test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.stream.Collectors;

/**
 * Test helper shared by the plug-ins' tests: a database on a server of this machine (MariaDB or
 * PostgreSQL, user and password "pacs", as .ci/run sets them up) loaded with a stubs/db schema.
 */
public final class ServerDatabases {

    private ServerDatabases() {
    }

    /**
     * Creates the database anew on the server (a URL such as "jdbc:postgresql://localhost:5432/"),
     * connecting first to its admin database ("" for MariaDB, "postgres" for PostgreSQL), and runs
     * the schema file's statements in it.
     */
    public static void load(String server, String adminDatabase, String name, String schemaPath) throws Exception {
        try (Connection admin = DriverManager.getConnection(server + adminDatabase, "pacs", "pacs");
             Statement statement = admin.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + name);
            statement.execute("CREATE DATABASE " + name);
        }
        String schema = Files.readAllLines(Paths.get(schemaPath)).stream()
                .filter(line -> !line.startsWith("--")).collect(Collectors.joining("\n"));
        try (Connection connection = DriverManager.getConnection(server + name, "pacs", "pacs");
             Statement statement = connection.createStatement()) {
            for (String sql : schema.split(";")) {
                if (!sql.trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
        }
    }
}
