/*
 * Tests a DBF JDBC driver and its index helpers against empty files in a temporary folder.
 * Connection attempts through DriverManager, EmbeddedDriver and the conquest Search must all fail
 * with an SQLException carrying the evaluation notice somewhere in the cause chain. The printed
 * helper captures System.out so tests can check what the driver prints, such as that notice and
 * warnings. The index tests check the table.CGP list that OpenAPI.addIndexInfoToCGP and
 * DBFIndex.main write, and the warnings or errors given for missing files.
 */
package com.valsalia.sql.dbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellerel.pacs.gateway.plugin.conquest.Search;
import com.ellerel.pacs.gateway.sdk.SearchAPI.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DBF driver's jobs from their own starts. Every connection ends at the driver's evaluation
 * check, which today refuses it; the tests take that refusal as it comes and set no clock.
 */
public class DbfDriverTest {

    /**
     * Text printed on each refused connection; the connection test counts how often it appears.
     */
    private static final String NOTICE = "Evaluation period over, please consider ordering";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Like Runnable, but run may throw checked exceptions, so jobs can call driver methods that
     * throw SQLException.
     */
    private interface Job {
        void run() throws Exception;
    }

    /** What the job prints on System.out. */
    private static String printed(Job job) throws Exception {
        // The old stream is restored in finally, so a failing job does not leave System.out
        // redirected for later tests.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            job.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    private static void assertRefused(Throwable e) {
        // The Search test catches a RuntimeException, so the SQLException may be a cause rather
        // than the thrown exception itself.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLException && t.getMessage().startsWith("Evaluation period over")) {
                return;
            }
        }
        throw new AssertionError("not the evaluation check's refusal", e);
    }

    @Test
    public void loadingTheDriverRegistersItForDbfUrlsOnly() throws Exception {
        // Loading the class registers the driver, so getDriver can then find it for a jdbc:dbf:
        // URL.
        Class.forName("com.valsalia.sql.dbf.DBFDriver");
        assertTrue(DriverManager.getDriver("jdbc:dbf:/data") instanceof DBFDriver);
        assertFalse(new DBFDriver().acceptsURL("jdbc:mysql://localhost/dbf"));
        // For a foreign URL connect returns null instead of throwing, as JDBC expects.
        assertNull(new DBFDriver().connect("jdbc:mysql://localhost/dbf", null));
        assertNull(new EmbeddedDriver().connect("jdbc:mysql://localhost/dbf", null));
    }

    @Test
    public void connectingEndsAtTheEvaluationCheck() throws Exception {
        Class.forName("com.valsalia.sql.dbf.DBFDriver");
        String url = "jdbc:dbf:" + tmp.getRoot() + "?useJDBCCompliantTimezoneShift=true&serverTimezone=UTC";
        String out = printed(() -> {
            try {
                DriverManager.getConnection(url);
                fail("connected");
            } catch (SQLException e) {
                assertRefused(e);
            }
            try {
                new EmbeddedDriver().connect(url, null);
                fail("connected");
            } catch (SQLException e) {
                assertRefused(e);
            }
        });
        // With limit -1 split keeps trailing empty pieces, so pieces minus one counts the notices:
        // two notices give three pieces, one per connection attempt.
        assertEquals(2, out.split(NOTICE, -1).length - 1);
    }

    @Test
    public void conquestSearchOnDbfEndsAtTheEvaluationCheck() throws Exception {
        Search search = new Search("dbf", "jdbc:dbf:" + tmp.getRoot(), "", "");
        String out = printed(() -> {
            try {
                search.findStudies(new Query());
                fail("searched");
            } catch (RuntimeException e) {
                assertRefused(e);
            }
        });
        assertTrue(out, out.contains(NOTICE));
    }

    @Test
    public void mainPrintsTheVersionAndReleaseAllEmptiesThePool() throws Exception {
        assertTrue(printed(() -> DBFDriver.main(new String[0])).startsWith("Tabellio DBF JDBC4.2 Driver (Version 7.0.073)"));
        // No assertion follows, so this part passes if releaseAll returns without throwing.
        DBFDriver.releaseAll();
    }

    @Test
    public void addIndexInfoToCgpRecordsEachExistingIndexOnce() throws Exception {
        File dir = tmp.getRoot();
        new File(dir, "orders.dbf").createNewFile();
        new File(dir, "orders.cdx").createNewFile();
        new File(dir, "byname.idx").createNewFile();
        OpenAPI.addIndexInfoToCGP(dir.getPath(), "orders", "orders.cdx");
        OpenAPI.addIndexInfoToCGP(dir.getPath(), "orders", "byname.idx");
        // Adding orders.cdx again must not add a line, so the file lists each index once, in
        // first-added order.
        OpenAPI.addIndexInfoToCGP(dir.getPath(), "orders", "orders.cdx");
        // The list file is named after the table with an upper-case CGP extension, one index name
        // per line.
        assertEquals(Arrays.asList("orders.cdx", "byname.idx"), Files.readAllLines(new File(dir, "orders.CGP").toPath()));
    }

    @Test
    public void missingIndexIsWarnedAboutAndMissingTableRefused() throws Exception {
        File dir = tmp.getRoot();
        new File(dir, "orders.dbf").createNewFile();
        // A missing index file is only warned about on System.out, and no CGP file gets written.
        String out = printed(() -> OpenAPI.addIndexInfoToCGP(dir.getPath(), "orders", "gone.ntx"));
        assertEquals("A warning: " + new File(dir, "gone.ntx") + " doesn't exist.", out.trim());
        assertFalse(new File(dir, "orders.CGP").exists());
        try {
            // A missing table is refused with an SQLException rather than a warning.
            OpenAPI.addIndexInfoToCGP(dir.getPath(), "items", "orders.cdx");
            fail("no table");
        } catch (SQLException e) {
            assertEquals(212992, e.getErrorCode());
            assertEquals(new File(dir, "items.dbf") + " doesn't exist or isn't a file.", e.getMessage());
        }
    }

    @Test
    public void dbfIndexCommandRecordsIndexesOrPrintsWhatIsWrong() throws Exception {
        File dir = tmp.getRoot();
        new File(dir, "orders.dbf").createNewFile();
        new File(dir, "orders.mdx").createNewFile();
        // With only two arguments DBFIndex prints its usage text instead of adding anything.
        assertTrue(printed(() -> DBFIndex.main(new String[] {dir.getPath(), "orders"})).contains("Useage: java com.valsalia.sql.dbf.DBFIndex"));
        assertEquals("java.sql.SQLException: " + new File(dir, "items.dbf") + " doesn't exist or isn't a file.",
                printed(() -> DBFIndex.main(new String[] {dir.getPath(), "items", "orders.mdx"})).trim());
        // With a table and an index that both exist, the call writes the CGP list and prints
        // nothing to check.
        DBFIndex.main(new String[] {dir.getPath(), "orders", "orders.mdx"});
        assertEquals(Collections.singletonList("orders.mdx"), Files.readAllLines(new File(dir, "orders.CGP").toPath()));
    }
}
