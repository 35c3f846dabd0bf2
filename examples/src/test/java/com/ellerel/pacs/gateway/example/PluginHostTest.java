/*
 * Runs the example host end to end against PostgreSQL. The test loads the Conquest schema,
 * rewrites the example properties to point at it, captures what the host prints and checks that
 * the expected series row appears.
 */
package com.ellerel.pacs.gateway.example;

import static org.junit.Assert.assertTrue;

import com.ellerel.pacs.gateway.test.ServerDatabases;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example host on its own class path, with examples/conquest.properties pointed at the
 * Conquest schema of stubs/db in PostgreSQL on this machine (user and password "pacs").
 */
public class PluginHostTest {

    private static final String SERVER = "jdbc:postgresql://localhost:5432/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void conquestPluginFindsStudiesOnPostgreSql() throws Exception {
        ServerDatabases.load(SERVER, "postgres", "conquest_example", "../stubs/db/conquest/schema.sql");
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream("conquest.properties")) {
            properties.load(in);
        }
        properties.setProperty("url", SERVER + "conquest_example");
        properties.setProperty("pathToDicomIni", "../stubs/db/conquest/dicom.ini");
        // Without "instance" the host skips its image job.
        properties.remove("instance");
        File file = tmp.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Output is captured here and restored in the finally block, so a failing host still
        // leaves System.out as it was.
        System.setOut(new PrintStream(printed, true));
        try {
            PluginHost.main(new String[] {file.getPath()});
        } finally {
            System.setOut(out);
        }
        // The captured text is the failure message, so a miss shows what the host printed.
        assertTrue(printed.toString(), printed.toString().contains("Series 1.2.8.2.1 {00080060=MR, 0008103E=Knee"));
    }
}
