/*
 * Runs the same PacsOne gateway tests against two database schemas, 6.1.3 and 6.2.1; JUnit's
 * Parameterized runner sets version before each test. setUp loads a fresh H2 database from that
 * version's schema script and adds a study dated today. pacs() then picks PacsOne13Pacs or
 * PacsOne21Pacs to match. The tests check search results, date counts, study, series and instance
 * metadata, and id lookups against the script's rows. They also cover two checks PacsOnePacs
 * makes: choosing the schema from a version file, and rejecting a bad ini or an unknown study UID.
 */
package com.ellerel.pacs.gateway.pacsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellerel.pacs.gateway.pacsone13.PacsOne13Pacs;
import com.ellerel.pacs.gateway.pacsone21.PacsOne21Pacs;
import com.ellerel.pacs.gateway.pacsonecore.PacsOneCore;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;
import com.ellerel.pacs.gateway.test.H2Databases;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Every job on both schema versions, through the classes that PacsFactory builds for the types
 * pacsone13 and pacsone21.
 */
@RunWith(Parameterized.class)
public class PacsOnePacsTest {

    /**
     * A relative path, resolved against the working directory, so the tests must run from a folder
     * beside stubs.
     */
    private static final String SCHEMAS = "../stubs/db/pacsone/";
    /**
     * Eight digits, year, month and day with no separators: the form setUp writes into the study
     * date column.
     */
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    /**
     * Static, so each setUp, across both versions, gets a new database name (pacsone0, pacsone1
     * and so on), and no test sees rows another test added.
     */
    private static int databases;

    @Parameterized.Parameters(name = "{0}")
    public static Collection<Object[]> versions() {
        return Arrays.asList(new Object[][] {{"6.1.3"}, {"6.2.1"}});
    }

    /**
     * The value picks the schema script, the column names and the class under test.
     */
    @Parameterized.Parameter
    public String version;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String host;

    @Before
    public void setUp() throws Exception {
        host = H2Databases.load("pacsone" + databases++, SCHEMAS + "schema-" + version + ".sql");
        // The study table names its UID and date columns uid and date in 6.1.3, but uuid and
        // studydate in 6.2.1.
        String uid = version.equals("6.1.3") ? "uid" : "uuid";
        String date = version.equals("6.1.3") ? "date" : "studydate";
        H2Databases.execute(host, "insert into study (" + uid + ", patientid, id, " + date + ", description) values ('1.2.3.3', 'P1', 'S3', '" + TODAY + "', 'TODAY')");
    }

    /**
     * The flag is passed through as searchExcludeModalities; the other arguments are the same for
     * all tests.
     */
    private PacsOneCore pacs(boolean searchExcludeModalities) {
        return version.equals("6.1.3")
                ? new PacsOne13Pacs("h2", host, "pacsone", "sa", "", "", searchExcludeModalities, false)
                : new PacsOne21Pacs("h2", host, "pacsone", "sa", "", "", searchExcludeModalities, false);
    }

    /**
     * Keeps the order the search returned, so list equality checks ordering too.
     */
    private static List<String> uids(Collection<SearchResult> rows) {
        return rows.stream().map(row -> row.uid).collect(Collectors.toList());
    }

    /**
     * Each call builds a new form and a new gateway with modality merging on; the lambda sets only
     * the criterion under test.
     */
    private List<String> search(Consumer<StudySearchForm> criteria) {
        StudySearchForm form = new StudySearchForm();
        criteria.accept(form);
        return uids(pacs(false).getSearchResults(form));
    }

    @Test
    public void searchMergesModalitiesOfAStudyAndDropsPresentationStates() {
        Collection<SearchResult> rows = pacs(false).getSearchResults(new StudySearchForm());
        assertEquals(Arrays.asList("1.2.3.3", "1.2.3.1", "1.2.3.2"), uids(rows));
        SearchResult mr = rows.stream().filter(row -> row.uid.equals("1.2.3.2")).findFirst().get();
        // The Java literal is MR\US, the study's modalities joined by a backslash.
        assertEquals("MR\\US", mr.modality);
        assertEquals("ROE JANE", mr.patientName);
        assertEquals(1, mr.notes);
        assertEquals("2023-06-01 08:45:00", mr.received);
        assertEquals("CT", rows.stream().filter(row -> row.uid.equals("1.2.3.1")).findFirst().get().modality);
    }

    @Test
    public void searchExcludingModalitiesGivesTheFirstSeriesOfEachStudy() {
        Collection<SearchResult> rows = pacs(true).getSearchResults(new StudySearchForm());
        assertEquals(Arrays.asList("1.2.3.3", "1.2.3.1", "1.2.3.2"), uids(rows));
        assertEquals("MR", rows.stream().filter(row -> row.uid.equals("1.2.3.2")).findFirst().get().modality);
    }

    @Test
    public void searchAppliesEachFilterAndTheRowCount() throws Exception {
        // Local midnight of the parsed day, in milliseconds, used as the boundary for both date
        // filters.
        long jan2024 = new SimpleDateFormat("yyyyMMdd").parse("20240101").getTime();
        // Lower-case p2 finds patient P2, so the id match ignores case.
        assertEquals(Arrays.asList("1.2.3.2"), search(form -> form.setPatientId("p2")));
        // With exact matching, P matches neither P1 nor P2.
        assertEquals(Collections.emptyList(), search(form -> { form.setPatientId("P"); form.setExactPatientId(true); }));
        assertEquals(Arrays.asList("1.2.3.2"), search(form -> form.setPatientName("roe jane")));
        assertEquals(Arrays.asList("1.2.3.1"), search(form -> form.setAccessionNo("a1")));
        assertEquals(Arrays.asList("1.2.3.2"), search(form -> form.setStudyDescription("knee")));
        assertEquals(Arrays.asList("1.2.3.2"), search(form -> form.setStudyDateTo(jan2024)));
        assertEquals(Arrays.asList("1.2.3.3", "1.2.3.1"), search(form -> form.setStudyDateFrom(jan2024)));
        assertEquals(Arrays.asList("1.2.3.2"), search(form -> form.setModalities(Arrays.asList("US"))));
        assertEquals(Arrays.asList("1.2.3.1"), search(form -> form.setStudyId("s1")));
        assertEquals(Arrays.asList("1.2.3.1"), search(form -> form.setReferringPhysicianName("house")));
        assertEquals(Arrays.asList("1.2.3.2"), search(form -> form.setReadingPhysicianName("kelso")));
        // one row beyond the count tells that more studies matched
        assertEquals(2, search(form -> form.setRowCount(1)).size());
        // the limit follows the newest studies, whatever the number of their modalities
        H2Databases.execute(host, "insert into study (" + (version.equals("6.1.3") ? "uid" : "uuid") + ", patientid, id, "
                + (version.equals("6.1.3") ? "date" : "studydate") + ", description) values ('1.2.3.4', 'P1', 'S4', '"
                + LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE) + "', 'NEXT')");
        // Three series for tomorrow's study, so a limit counted in joined rows would be filled by
        // that study alone.
        for (String modality : Arrays.asList("CT", "MR", "US")) {
            H2Databases.execute(host, "insert into series values ('1.2.3.4." + modality + "', '1.2.3.4', 1, 'A', '" + modality + "')");
        }
        // A row count of 1 still yields two distinct studies, the limit plus one, counted by
        // study.
        assertEquals(Arrays.asList("1.2.3.4", "1.2.3.3"), search(form -> form.setRowCount(1)));
    }

    @Test
    public void countsByStudyDate() {
        // Only the study added in setUp falls in d1 and y1, while any counts all three.
        StudyCountResult counts = pacs(false).getStudyCounts();
        assertEquals(1, counts.d1);
        assertEquals(1, counts.y1);
        assertEquals(3, counts.any);
    }

    @Test
    public void studyMetadataByStudyUidFiltersAndMarksTheStudyReviewed() throws Exception {
        // a failed update is rolled back, so the next one runs
        PacsOneCore pacs = pacs(false);
        // The check rejects reviewed = 'sa', the value the gateway writes when it marks a study
        // reviewed, so getStudyMetadata fails during the update.
        H2Databases.execute(host, "alter table study add constraint not_sa check (reviewed <> 'sa')");
        try {
            pacs.getStudyMetadata("1.2.3.1", false, false, 1);
            fail();
        } catch (RuntimeException expected) {
        }
        H2Databases.execute(host, "alter table study drop constraint not_sa");
        StudyMetadataWithPatient study = (StudyMetadataWithPatient) pacs.getStudyMetadata("1.2.3.1", false, false, 1);
        assertEquals(1, study.getCount());
        SeriesMetadata ct = study.getSeries().get(0);
        assertEquals("1.2.3.1.1", ct.getId());
        // The instances are ordered by their last UID component as a number, so 2 comes before 10,
        // where string order would put 10 first.
        assertEquals(Arrays.asList("1.2.3.1.1.1", "1.2.3.1.1.2", "1.2.3.1.1.10"),
                ct.getInstances().stream().map(InstanceMetadata::getId).collect(Collectors.toList()));
        assertEquals("DOE JOHN", study.getPatient().getFullName());
        // The study is marked reviewed with the database user's name, sa.
        assertEquals("sa", H2Databases.queryString(host, "select reviewed from study where " + (version.equals("6.1.3") ? "uid" : "uuid") + " = '1.2.3.1'"));

        // With the second argument true the same study counts 2 instead of 1.
        assertEquals(2, ((StudyMetadataWithPatient) pacs(false).getStudyMetadata("1.2.3.1", true, false, 1)).getCount());
    }

    @Test
    public void studyMetadataBySeriesAndInstanceUids() {
        // The last argument tells what kind of UID is passed; with 2 a series UID resolves to its
        // study, which then lists only that series.
        StudyMetadataWithPatient bySeries = (StudyMetadataWithPatient) pacs(false).getStudyMetadata("1.2.3.2.2", false, false, 2);
        assertEquals("1.2.3.2", bySeries.getUid());
        assertEquals(Arrays.asList("1.2.3.2.2"), bySeries.getSeries().stream().map(SeriesMetadata::getId).collect(Collectors.toList()));
        // With 3 the argument is a semicolon-separated list of instance UIDs, here one from each
        // of two series of 1.2.3.2.
        StudyMetadataWithPatient byInstances = (StudyMetadataWithPatient) pacs(false).getStudyMetadata("1.2.3.2.1.1;1.2.3.2.2.1", false, false, 3);
        assertEquals(2, byInstances.getCount());
        assertEquals(1, byInstances.getNotes());
    }

    @Test
    public void seriesMetadataWithPatientAndDecodedPaths() {
        SeriesMetadataWithPatient series = (SeriesMetadataWithPatient) pacs(false).getSeriesMetadata("1.2.3.2.1", false);
        assertEquals("MR", series.getModality());
        assertEquals("P2", series.getPatient().getId());
        // The path is expected with a plain space in "my knee".
        assertEquals("/data/pacsone/my knee/1.2.3.2.1.1.dcm", series.getInstances().get(0).getPath());
    }

    @Test
    public void instanceMetadataWithAndWithoutPatient() {
        InstanceMetadata video = (InstanceMetadata) pacs(false).getInstanceMetadata("1.2.3.2.2.1", false, false);
        assertEquals("-99", video.getNumFrames());
        assertEquals("8", video.getBitsStored());
        // The second argument true adds the patient and returns InstanceMetadataWithPatient.
        InstanceMetadataWithPatient withPatient = (InstanceMetadataWithPatient) pacs(false).getInstanceMetadata("1.2.3.1.1.1", true, false);
        assertEquals("1", withPatient.getNumFrames());
        assertEquals("DOE JOHN", withPatient.getPatient().getFullName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void idLookups() {
        PacsOneCore pacs = pacs(false);
        // Each lookup returns a map keyed by name. In this fixture the primary keys equal the
        // UIDs, so both kinds of id come back as the same string.
        assertEquals("1.2.3.2", ((Map<String, String>) pacs.getStudyPkUidByFileRefPkInstanceUid("1.2.3.2.1.1")).get("studyUid"));
        assertEquals("1.2.3.2.1.1", ((Map<String, String>) pacs.getFileRefPkInstanceUidByInstanceUid("1.2.3.2.1.1")).get("imagePk"));
        assertEquals("1.2.3.2.1.1", ((Map<String, String>) pacs.getInstanceUidByFileRefPkInstanceUid("1.2.3.2.1.1")).get("imageUid"));
        assertEquals("1.2.3.2.1", ((Map<String, String>) pacs.getSeriesPkUidBySeriesUid("1.2.3.2.1")).get("seriesPk"));
        assertEquals(Arrays.asList("1.2.3.1.1"), ((Map<String, Object>) pacs.getSeriesPksUidsByStudyPkUid("1.2.3.1")).get("uids"));
        // A study with no series gives an empty map, not a map holding an empty uids list.
        assertTrue(((Map<String, Object>) pacs.getSeriesPksUidsByStudyPkUid("1.2.3.3")).isEmpty());
    }

    @Test
    public void pacsOnePicksTheSchemaFromItsVersionFile() throws Exception {
        File versionFile = tmp.newFile("sharedData.php");
        // One line, $VERSION = "…" with quotes; PacsOnePacs is expected to pick the matching
        // schema class from it.
        Files.write(versionFile.toPath(), ("$VERSION = \"" + version + "\";\n").getBytes());
        // Unlike pacs(), this constructor reads the stub pacs.ini for the database settings.
        PacsOnePacs pacs = new PacsOnePacs(SCHEMAS + "pacs.ini", versionFile.getPath(), "h2", host, "sa", "", "", null, false);
        // Three studies: the two from the schema script and the one added in setUp.
        assertEquals(3, pacs.getSearchResults(new StudySearchForm()).size());
    }

    @Test
    public void missingDatabaseNameAndUnknownUidsFail() throws Exception {
        File ini = tmp.newFile("pacs.ini");
        // An ini holding only a Database line is rejected, so that line alone does not supply the
        // name the constructor requires.
        Files.write(ini.toPath(), "Database=pacsone\n".getBytes());
        try {
            new PacsOnePacs(ini.getPath(), SCHEMAS + "sharedData.php", "h2", host, "sa", "", "", null, false);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Missing PACS.ini database name", e.getMessage());
        }
        try {
            pacs(false).getStudyMetadata("9.9", false, false, 1);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Study with UID 9.9 does not exist.", e.getMessage());
        }
        try {
            // The message quotes the comma-joined string exactly as it was passed.
            pacs(false).getStudyMetadata("9.9,9.8", false, false, 0);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Study with UID 9.9,9.8 does not exist.", e.getMessage());
        }
    }
}
