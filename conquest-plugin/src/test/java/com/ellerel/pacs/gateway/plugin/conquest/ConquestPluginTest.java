/*
 * Runs the plug-in's Search and Image against a stub schema on each database server, with the
 * Parameterized runner repeating every test once per server row. setUp loads the schema at most
 * once per server and builds fresh Search and Image objects for each test. The find helper turns
 * alternating tag and value arguments into a Query and returns the matched study UIDs in result
 * order, so list equality checks both which studies match and their order.
 */
package com.ellerel.pacs.gateway.plugin.conquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellerel.pacs.gateway.plugin.conquest.utils.ConquestPluginException;
import com.ellerel.pacs.gateway.sdk.SearchAPI.Query;
import com.ellerel.pacs.gateway.sdk.model.Series;
import com.ellerel.pacs.gateway.sdk.model.Study;
import com.ellerel.pacs.gateway.sdk.model.Tags;
import com.ellerel.pacs.gateway.test.ServerDatabases;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * The plug-in's Search and Image as a host builds them, on the Conquest schema of stubs/db in
 * MariaDB and in PostgreSQL on this machine (user and password "pacs", as .ci/run sets them up).
 */
@RunWith(Parameterized.class)
public class ConquestPluginTest {

    /**
     * Relative to the working directory; the schema file and the dicom.ini read by Image both live
     * here.
     */
    private static final String STUBS = "../stubs/db/conquest/";

    @Parameterized.Parameters(name = "{0}")
    public static Collection<Object[]> databases() {
        // Each row is one full run of every test; the first element also names the run through
        // "{0}".
        return Arrays.asList(new Object[][] {
                {"mysql", "jdbc:mysql://localhost:3306/"},
                {"postgresql", "jdbc:postgresql://localhost:5432/"}});
    }

    @Parameterized.Parameter(0)
    public String dbms;

    @Parameterized.Parameter(1)
    public String server;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static because JUnit creates a new instance for each test method; Set.add returns false once
     * the server is present, so each schema is loaded only on the first test of that run.
     */
    private static final Set<String> loaded = new HashSet<>();
    private Search search;
    private Image image;

    @Before
    public void setUp() throws Exception {
        if (loaded.add(dbms)) {
            ServerDatabases.load(server, dbms.equals("mysql") ? "" : "postgres", "conquest_plugin", STUBS + "schema.sql");
        }
        // The storage id differs per server and is the name findStudy uses in its log lines.
        search = new Search("conquest-" + dbms, server + "conquest_plugin", "pacs", "pacs");
        image = new Image("conquest-" + dbms, server + "conquest_plugin", "pacs", "pacs", STUBS + "dicom.ini");
    }

    /**
     * The arguments must come in tag and value pairs; an odd count makes filters[i + 1] run past
     * the array.
     */
    private List<String> find(Object... filters) {
        Query query = new Query();
        for (int i = 0; i < filters.length; i += 2) {
            query.addFilter((Integer) filters[i], filters[i + 1]);
        }
        // Search returns a LinkedList filled in query order, so this list keeps the newest-first
        // order.
        return search.findStudies(query).stream().map(Study::getUid).collect(Collectors.toList());
    }

    @Test
    public void findStudiesNewestFirstWithTheRequestedFields() {
        Query query = new Query().addField(Tags.PATIENT_NAME).addField(Tags.STUDY_DATE).addField(Tags.STUDY_TIME)
                .addField(Tags.MODALITY).addField(Tags.SERIES_DESCRIPTION);
        List<Study> studies = search.findStudies(query).stream().collect(Collectors.toList());
        // With no filters every study is returned, ordered by study date descending.
        assertEquals(Arrays.asList("1.2.8.1", "1.2.8.2"), studies.stream().map(Study::getUid).collect(Collectors.toList()));
        Study ct = studies.get(0);
        assertEquals("DOE JOHN", ct.getAttribute(Tags.PATIENT_NAME));
        assertEquals("2024-01-15", ct.getAttribute(Tags.STUDY_DATE));
        assertEquals("10:15:00.000", ct.getAttribute(Tags.STUDY_TIME));
        // The modalities come back as one string joined by ", ", and their order is not fixed, so
        // both sides are compared sorted.
        assertEquals(Arrays.asList("CT", "PR"), Arrays.stream(ct.getAttribute(Tags.MODALITY).toString().split(", ")).sorted().collect(Collectors.toList()));
        assertEquals(null, ct.getAttribute(Tags.SERIES_DESCRIPTION));
    }

    @Test
    public void findStudiesAppliesEachFilter() {
        assertEquals(Arrays.asList("1.2.8.2"), find(Tags.STUDY_INSTANCE_UID, "1.2.8.2"));
        // A trailing '-' sets only the lower bound, since split drops the empty part after it.
        assertEquals(Arrays.asList("1.2.8.1"), find(Tags.STUDY_DATE, "20240101-"));
        // With no '-' the same value becomes both bounds, so only that one day matches.
        assertEquals(Arrays.asList("1.2.8.2"), find(Tags.STUDY_DATE, "20230601"));
        assertEquals(Arrays.asList("1.2.8.2"), find(Tags.STUDY_DATE, "20230101-20231231"));
        assertEquals(Arrays.asList("1.2.8.2"), find(Tags.STUDY_DESCRIPTION, "KNEE"));
        assertEquals(Arrays.asList("1.2.8.1"), find(Tags.ACCESSION_NUMBER, "1"));
        // Any non-null strict flag switches to exact matching, so "A" no longer matches as a
        // substring and nothing is found.
        assertEquals(Collections.emptyList(), find(Tags.ACCESSION_NUMBER, "A", Tags.STRICT_ACCESSION_NUMBER, "yes"));
        assertEquals(Arrays.asList("1.2.8.2"), find(Tags.PATIENT_ID, "2"));
        // "2" matched as the pattern "%2%" above, while here "P2" must equal the whole patient ID.
        assertEquals(Arrays.asList("1.2.8.2"), find(Tags.PATIENT_ID, "P2", Tags.STRICT_PATIENT_ID, "yes"));
        // The name is lowercased and also tried with its space replaced by '^', so either stored
        // form matches.
        assertEquals(Arrays.asList("1.2.8.2"), find(Tags.PATIENT_NAME, "Roe Jane"));
        assertEquals(Arrays.asList("1.2.8.1"), find(Tags.MODALITY, "CT"));
        // The Java literal holds one backslash, which the modality filter splits into PR and MR; a
        // study matches when any of its series has either.
        assertEquals(Arrays.asList("1.2.8.1", "1.2.8.2"), find(Tags.MODALITY, "PR\\MR"));
    }

    @Test
    public void patientNameFilterKeepsTheOtherFilters() {
        // The name filter is combined with the UID filter by AND, and "roe" does not match this
        // study's patient, so nothing is left.
        assertEquals(Collections.emptyList(), find(Tags.STUDY_INSTANCE_UID, "1.2.8.1", Tags.PATIENT_NAME, "roe"));
    }

    @Test
    public void unsupportedFilterTagFindsNothing() {
        // findStudies catches the unsupported-filter exception and returns an empty list, while
        // findStudy returns an empty Optional.
        assertEquals(Collections.emptyList(), find(Tags.SERIES_DESCRIPTION, "Head"));
        assertFalse(search.findStudy(new Query().addFilter(Tags.SERIES_DESCRIPTION, "Head")).isPresent());
    }

    @Test
    public void findStudyWithSeriesAndImagesInNumberOrder() {
        Study study = search.findStudy("1.2.8.1", Arrays.asList(Tags.PATIENT_ID, Tags.SERIES_DESCRIPTION, Tags.SOP_CLASS_UID,
                Tags.NUMBER_OF_FRAMES)).get();
        assertEquals("P1", study.getAttribute(Tags.PATIENT_ID));
        Series head = study.getSeries("1.2.8.1.1");
        assertEquals("Head", head.getAttribute(Tags.SERIES_DESCRIPTION));
        assertEquals(1, head.getAttribute(0x00200011));
        String text = head.toString();
        // The trailing space stops a UID from also matching as the prefix of a longer one; the
        // images appear in the order 1, 3, 2.
        assertTrue(text, text.indexOf("1.2.8.1.1.1 ") < text.indexOf("1.2.8.1.1.3 ") && text.indexOf("1.2.8.1.1.3 ") < text.indexOf("1.2.8.1.1.2 "));
        assertEquals(null, study.getSeries("1.2.8.1.2").getImage("1.2.8.1.2.1").getAttribute(Tags.NUMBER_OF_FRAMES));
        // An unknown UID gives an empty result rather than an exception, even with no fields
        // requested.
        assertFalse(search.findStudy("9.9", Collections.emptyList()).isPresent());
    }

    @Test
    public void findStudyRefusesNoFiltersAndSeveralStudies() {
        // The first query returns null filters and hits the up-front check; the second, "%P%",
        // matches more than one study and fails on the second row.
        for (Query query : Arrays.asList(new Query() {
            @Override
            public Map<Integer, Object> getFilters() {
                return null;
            }
        }, new Query().addFilter(Tags.PATIENT_ID, "P"))) {
            try {
                search.findStudy(query);
                // fail throws an AssertionError, which the catch below does not take, so a call
                // that returns normally fails the test.
                fail();
            } catch (ConquestPluginException e) {
                assertTrue(e.getMessage(), e.getMessage().equals("No filters received.") || e.getMessage().equals("More than one matching study found."));
            }
        }
    }

    @Test
    public void imagePathAndStreamFromDicomIni() throws Exception {
        assertEquals(Paths.get("/mnt/conquest/mag1/P2/my%20knee.dcm"), image.getImagePath("1.2.8.2", "1.2.8.2.1", "1.2.8.2.1.1"));
        assertEquals(Paths.get("/mnt/conquest/mag1"), image.getStoragePath("MAG1"));

        File mag0 = tmp.newFolder("mag0");
        // Writes a separate ini whose only device entry points at the temporary folder, so the
        // stream test reads a real file.
        Files.write(new File(tmp.getRoot(), "dicom.ini").toPath(), ("MAGDevice0 = " + mag0 + "\n").getBytes(StandardCharsets.UTF_8));
        new File(mag0, "P1").mkdirs();
        Files.write(new File(mag0, "P1/1.2.8.1.1.2.dcm").toPath(), "DICOM".getBytes());
        Image local = new Image("conquest-" + dbms, server + "conquest_plugin", "pacs", "pacs", tmp.getRoot() + "/dicom.ini");
        try (InputStream in = local.getImageInputStream("1.2.8.1", "1.2.8.1.1", "1.2.8.1.1.2")) {
            assertEquals("DICOM", new String(in.readAllBytes()));
        }
        try {
            // The series and image belong to a different study than the one given, so no path is
            // found.
            local.getImagePath("1.2.8.2", "1.2.8.1.1", "1.2.8.1.1.2");
            fail();
        } catch (ConquestPluginException e) {
            assertEquals("Could not retrieve path to image.", e.getMessage());
        }
    }
}
