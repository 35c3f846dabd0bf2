/*
 * Runs the dcm4chee5 backend against a fresh H2 database for each test, built from the stub schema
 * plus one study dated today that has a single CT series. Tests go through the public
 * Dcm4chee5Pacs calls and check their results against the stub data. setUp must run before every
 * test, since it creates the database and binds a new backend to it.
 */
package com.ellerel.pacs.gateway.dcm4chee5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;
import com.ellerel.pacs.gateway.test.H2Databases;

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
import org.junit.Test;

public class Dcm4chee5PacsTest {

    /**
     * fs1 is a file: URI with a trailing slash and fs2 is a plain path; the expected paths show
     * that both become roots like /archive/fs1, with no scheme and no trailing slash.
     */
    private static final String FS_URIS = "fs1=file:///archive/fs1/,fs2=/archive/fs2";
    /**
     * The counter is static, so it runs across every test in the class; each load takes the next
     * suffix, and no two databases share a name.
     */
    private static int databases;

    private String host;
    private Dcm4chee5Pacs pacs;

    @Before
    public void setUp() throws Exception {
        // A separate database per test keeps one test's inserts, and its dropped studynotes table,
        // out of the others.
        host = H2Databases.load("dcm4chee5_" + databases++, "../stubs/db/dcm4chee5/schema.sql");
        // BASIC_ISO_DATE writes yyyyMMdd, e.g. 20240115, the text form that study_date holds, so
        // study 3 always falls on the current day.
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        // without an accession number, which the archive keeps as "*"
        H2Databases.execute(host, "insert into study (pk, patient_fk, study_iuid, study_id, study_date, study_time, study_desc)"
                + " values (3, 1, '1.2.5.3', 'S3', '" + today + "', '090000.000', 'TODAY')");
        H2Databases.execute(host, "insert into series values (31, 3, '1.2.5.3.1', 1, 'CT', 'Chest', 'CTAE')");
        pacs = new Dcm4chee5Pacs("h2", host, "", "sa", "", false, FS_URIS);
    }

    /**
     * Starts from an empty form, lets the lambda set only the criteria under test, and returns the
     * result uids in their original order, so tests check both order and membership.
     */
    private List<String> search(Consumer<StudySearchForm> criteria) {
        StudySearchForm form = new StudySearchForm();
        criteria.accept(form);
        return pacs.getSearchResults(form).stream().map(row -> row.uid).collect(Collectors.toList());
    }

    @Test
    public void searchGivesOneRowPerStudyWithTheModalitiesOfItsSeries() throws Exception {
        // a second backend of the same type keeps to its own database
        new Dcm4chee5Pacs("h2", H2Databases.load("dcm4chee5_" + databases++, "../stubs/db/dcm4chee5/schema.sql"), "", "sa", "", false, FS_URIS);
        Collection<SearchResult> rows = pacs.getSearchResults(new StudySearchForm());
        assertEquals(Arrays.asList("1.2.5.3", "1.2.5.1", "1.2.5.2"), rows.stream().map(row -> row.uid).collect(Collectors.toList()));
        SearchResult ct = rows.stream().filter(row -> row.uid.equals("1.2.5.1")).findFirst().get();
        assertEquals("JOHN DOE", ct.patientName);
        assertEquals(LocalDate.of(2024, 1, 15), ct.date);
        assertEquals("GREGORY HOUSE", ct.referringPhysician);
        assertEquals(0, ct.notes);
        // Modalities arrive joined by a backslash in HashSet order, so the string is split on a
        // single backslash and sorted before comparing.
        assertEquals(Arrays.asList("CT", "PR"), Arrays.stream(ct.modality.split("\\\\")).sorted().collect(Collectors.toList()));
        assertEquals(1, rows.stream().filter(row -> row.uid.equals("1.2.5.2")).findFirst().get().notes);
        // Study 3 was inserted with no accession number, and its row gives an empty string for it.
        assertEquals("", rows.stream().filter(row -> row.uid.equals("1.2.5.3")).findFirst().get().accessionNum);
    }

    @Test
    public void searchAppliesEachFilterAndTheRowCount() throws Exception {
        // These are the milliseconds of 2024-01-01 at local midnight, parsed in the default time
        // zone; the date filters below use this value as their bound.
        long jan2024 = new SimpleDateFormat("yyyyMMdd").parse("20240101").getTime();
        // Lowercase p2 still finds patient P2, while the exact search for P below finds neither P1
        // nor P2, so exact mode needs the whole ID.
        assertEquals(Arrays.asList("1.2.5.2"), search(form -> form.setPatientId("p2")));
        assertEquals(Collections.emptyList(), search(form -> { form.setPatientId("P"); form.setExactPatientId(true); }));
        assertEquals(Arrays.asList("1.2.5.2"), search(form -> form.setPatientName("jane")));
        assertEquals(Arrays.asList("1.2.5.1"), search(form -> form.setAccessionNo("a1")));
        assertEquals(Arrays.asList("1.2.5.2"), search(form -> form.setStudyDescription("knee")));
        assertEquals(Arrays.asList("1.2.5.2"), search(form -> form.setStudyDateTo(jan2024)));
        assertEquals(Arrays.asList("1.2.5.3", "1.2.5.1"), search(form -> form.setStudyDateFrom(jan2024)));
        assertEquals(Arrays.asList("1.2.5.2"), search(form -> form.setModalities(Arrays.asList("US"))));
        assertEquals(Collections.emptyList(), search(form -> form.setModalities(Arrays.asList("PR"))));
        assertEquals(Arrays.asList("1.2.5.1"), search(form -> form.setStudyId("s1")));
        assertEquals(2, search(form -> form.setRowCount(1)).size());
    }

    @Test
    public void countsByStudyDate() {
        StudyCountResult counts = pacs.getStudyCounts();
        assertEquals(1, counts.d1);
        assertEquals(1, counts.m1);
        assertEquals(3, counts.any);
    }

    @Test
    public void studyMetadataBuildsPathsFromTheStorageRoots() {
        StudyMetadataWithPatient study = (StudyMetadataWithPatient) pacs.getStudyMetadata("1.2.5.2", false, false, 1);
        assertEquals(LocalDate.of(2023, 6, 1), study.getStudyDate());
        assertEquals(1, study.getNotes());
        assertEquals("JANE ROE", study.getPatient().getFullName());
        assertEquals(Arrays.asList("1.2.5.2.1", "1.2.5.2.2"), study.getSeries().stream().map(SeriesMetadata::getId).collect(Collectors.toList()));
        // The stored path is appended to the fs2 root after a slash, and the joined text is
        // URL-decoded before it is compared.
        assertEquals("/archive/fs2/2023/06/01/my knee", study.getSeries().get(0).getInstances().get(0).getPath());
        assertEquals("-99", study.getSeries().get(1).getInstances().get(0).getNumFrames());
    }

    @Test
    public void studyMetadataDropsPresentationStatesUnlessTheFilterIsOff() {
        assertEquals(1, ((StudyMetadataWithPatient) pacs.getStudyMetadata("1.2.5.1", false, false, 1)).getCount());
        assertEquals(2, ((StudyMetadataWithPatient) pacs.getStudyMetadata("1.2.5.1", true, false, 1)).getCount());
    }

    @Test
    public void seriesMetadataWithPatient() {
        SeriesMetadataWithPatient series = (SeriesMetadataWithPatient) pacs.getSeriesMetadata("1.2.5.1.1", false);
        assertEquals("CTAE", series.getSourceAE());
        assertEquals("P1", series.getPatient().getId());
        assertEquals(Arrays.asList("/archive/fs1/2024/01/15/1.2.5.1.1.1", "/archive/fs1/2024/01/15/1.2.5.1.1.2"),
                series.getInstances().stream().map(InstanceMetadata::getPath).collect(Collectors.toList()));
    }

    @Test
    public void instanceMetadataWithAndWithoutPatient() {
        InstanceMetadata instance = (InstanceMetadata) pacs.getInstanceMetadata("1.2.5.1.1.2", false, false);
        assertEquals("1.2.840.10008.5.1.4.1.1.2", instance.getSopClass());
        assertEquals("/archive/fs1/2024/01/15/1.2.5.1.1.2", instance.getPath());
        // With the second argument true the result is InstanceMetadataWithPatient, which carries
        // the patient's ID and joined name.
        InstanceMetadataWithPatient withPatient = (InstanceMetadataWithPatient) pacs.getInstanceMetadata("1.2.5.2.1.1", true, false);
        assertEquals("P2", withPatient.getPatient().getId());
        assertEquals("JANE ROE", withPatient.getPatient().getFullName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void idLookupsMapUidsToPrimaryKeys() {
        // Each lookup returns a map keyed by names such as studyUid, imagePk, imageUid, seriesPk
        // and uids; an unknown uid gives a map without the key instead of throwing, as the last
        // check shows.
        assertEquals("1.2.5.2", ((Map<String, String>) pacs.getStudyPkUidByFileRefPkInstanceUid("1.2.5.2.2.1")).get("studyUid"));
        assertEquals("221", ((Map<String, String>) pacs.getFileRefPkInstanceUidByInstanceUid("1.2.5.2.2.1")).get("imagePk"));
        assertEquals("1.2.5.2.2.1", ((Map<String, String>) pacs.getInstanceUidByFileRefPkInstanceUid("221")).get("imageUid"));
        assertEquals("21", ((Map<String, String>) pacs.getSeriesPkUidBySeriesUid("1.2.5.2.1")).get("seriesPk"));
        assertEquals(Arrays.asList("1.2.5.1.1"), ((Map<String, Object>) pacs.getSeriesPksUidsByStudyPkUid("1.2.5.1")).get("uids"));
        assertNull(((Map<String, String>) pacs.getFileRefPkInstanceUidByInstanceUid("9.9")).get("imagePk"));
    }

    @Test
    public void withoutAStudyNotesTableNotesAreUnsupported() throws Exception {
        // Dropping the table and building a new backend makes every search row and the study
        // metadata report notes as 2; StudyNotes stays in the JPA mapping list so the notes probe
        // can still run.
        H2Databases.execute(host, "drop table studynotes");
        pacs = new Dcm4chee5Pacs("h2", host, "", "sa", "", false, FS_URIS);
        assertTrue(pacs.getSearchResults(new StudySearchForm()).stream().allMatch(row -> row.notes == 2));
        assertEquals(2, ((StudyMetadataWithPatient) pacs.getStudyMetadata("1.2.5.2", false, false, 1)).getNotes());
    }

    @Test
    public void unknownUidsFailAndFetchIsNotSupported() {
        // Every call must throw: fail() marks a call that returned, and the catches below check
        // the message each one gives.
        for (Runnable call : Arrays.<Runnable>asList(
                () -> pacs.getStudyMetadata("9.9", false, false, 1),
                () -> pacs.getSeriesMetadata("9.9", false),
                () -> pacs.getInstanceMetadata("9.9", false, false),
                () -> pacs.fetchStudy("1.2.5.1"))) {
            try {
                call.run();
                fail();
            } catch (UnsupportedOperationException e) {
                // UnsupportedOperationException is a RuntimeException, so its catch must come
                // first or the general one would take it.
                assertEquals("Not implemented.", e.getMessage());
            } catch (RuntimeException e) {
                // fail() throws AssertionError, an Error rather than a RuntimeException, so a call
                // that returns normally is not caught here and still fails the test.
                assertTrue(e.getMessage(), e.getMessage().contains("<9.9> does not exist"));
            }
        }
    }
}
