/*
 * Runs ConquestPacs end to end against databases built from the stub schema. Each test gets its
 * own database, with one study dated today added to it. The tests check search, study counts,
 * study, series and instance metadata, and id lookups by the values they return. Most tests use
 * H2, but one needs a reachable MySQL server. The search helper reduces results to study UIDs in
 * the order they come back, so that order is part of each assertion.
 */
package com.ellerel.pacs.gateway.conquest;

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
import com.ellerel.pacs.gateway.test.ServerDatabases;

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

public class ConquestPacsTest {

    /**
     * This path is relative, so the tests must run from the module directory. The same directory
     * supplies schema.sql and is also given to ConquestPacs.
     */
    private static final String STUBS = "../stubs/db/conquest/";
    /**
     * The counter is static so it keeps counting across the instances JUnit creates per test. Each
     * load gets a new name, so no test sees rows added or tables dropped by another.
     */
    private static int databases;

    /**
     * The value returned by H2Databases.load is used both for direct SQL and as the host given to
     * ConquestPacs.
     */
    private String host;
    private ConquestPacs pacs;

    @Before
    public void setUp() throws Exception {
        host = H2Databases.load("conquest" + databases++, STUBS + "schema.sql");
        // BASIC_ISO_DATE gives yyyyMMdd text. This makes the inserted study count as one day old
        // in countsByStudyDate and pass the date-from filter.
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        H2Databases.execute(host, "insert into DICOMStudies values ('1.2.8.3', '" + today + "', '090000', 'S3', 'TODAY', 'A3', null, 'CT', 'P1')");
        H2Databases.execute(host, "insert into DICOMSeries values ('1.2.8.3.1', '1', 'Chest', 'CT', '1.2.8.3')");
        pacs = new ConquestPacs("h2", STUBS, host, "", "sa", "", "", false);
    }

    /**
     * Fills an empty form through the lambda and returns the UIDs of the matching studies in
     * backend order.
     */
    private List<String> search(Consumer<StudySearchForm> criteria) {
        StudySearchForm form = new StudySearchForm();
        criteria.accept(form);
        return pacs.getSearchResults(form).stream().map(row -> row.uid).collect(Collectors.toList());
    }

    @Test
    public void searchGivesOneRowPerStudy() {
        Collection<SearchResult> rows = pacs.getSearchResults(new StudySearchForm());
        assertEquals(Arrays.asList("1.2.8.3", "1.2.8.1", "1.2.8.2"), rows.stream().map(row -> row.uid).collect(Collectors.toList()));
        SearchResult mr = rows.stream().filter(row -> row.uid.equals("1.2.8.2")).findFirst().get();
        assertEquals("ROE JANE", mr.patientName);
        assertEquals("F", mr.patientSex);
        assertEquals("20230601", mr.date);
        assertEquals(1, mr.notes);
        assertEquals("GREY M", mr.referringPhysician);
    }

    @Test
    public void eachBackendKeepsItsOwnDatabase() throws Exception {
        // This second backend uses a database with none of the setUp inserts. A count of 2 against
        // 3 shows that the two backends do not share a database.
        ConquestPacs other = new ConquestPacs("h2", STUBS, H2Databases.load("conquest" + databases++, STUBS + "schema.sql"),
                "", "sa", "", "", false);
        assertEquals(Arrays.asList("1.2.8.3", "1.2.8.1", "1.2.8.2"), search(form -> { }));
        assertEquals(2, other.getSearchResults(new StudySearchForm()).size());
    }

    @Test
    public void searchRunsWhereGroupingIsStrict() throws Exception {
        // Needs a running MySQL server with user pacs. Under ONLY_FULL_GROUP_BY, MySQL rejects a
        // grouped query that selects columns it neither groups nor aggregates, so a pass shows the
        // search query stays valid in that mode.
        ServerDatabases.load("jdbc:mysql://localhost:3306/", "", "gateway_conquest", STUBS + "schema.sql");
        ConquestPacs strict = new ConquestPacs("mysql", STUBS, "localhost:3306",
                "gateway_conquest?sessionVariables=sql_mode=ONLY_FULL_GROUP_BY", "pacs", "pacs", "", false);
        assertEquals(2, strict.getSearchResults(new StudySearchForm()).size());
    }

    @Test
    public void searchAppliesEachFilterAndTheRowCount() throws Exception {
        // Midnight at the start of that day in the default time zone, in epoch milliseconds, which
        // is what the date setters take.
        long jan2024 = new SimpleDateFormat("yyyyMMdd").parse("20240101").getTime();
        assertEquals(Arrays.asList("1.2.8.2"), search(form -> form.setPatientId("p2")));
        // Without the exact flag, "p2" matches the ID P2 regardless of case. With the flag set,
        // "P" matches no patient ID.
        assertEquals(Collections.emptyList(), search(form -> { form.setPatientId("P"); form.setExactPatientId(true); }));
        assertEquals(Arrays.asList("1.2.8.2"), search(form -> form.setPatientName("jane")));
        assertEquals(Arrays.asList("1.2.8.1"), search(form -> form.setAccessionNo("a1")));
        assertEquals(Arrays.asList("1.2.8.2"), search(form -> form.setStudyDescription("knee")));
        assertEquals(Arrays.asList("1.2.8.2"), search(form -> form.setStudyDateTo(jan2024)));
        assertEquals(Arrays.asList("1.2.8.3", "1.2.8.1"), search(form -> form.setStudyDateFrom(jan2024)));
        assertEquals(Arrays.asList("1.2.8.2"), search(form -> form.setModalities(Arrays.asList("MR"))));
        assertEquals(Arrays.asList("1.2.8.1"), search(form -> form.setStudyId("s1")));
        assertEquals(Arrays.asList("1.2.8.1"), search(form -> form.setReferringPhysicianName("house")));
        assertEquals(2, search(form -> form.setRowCount(1)).size());
    }

    @Test
    public void countsByStudyDate() {
        StudyCountResult counts = pacs.getStudyCounts();
        // d1 counts only the study inserted today, while any counts all three studies.
        assertEquals(1, counts.d1);
        assertEquals(1, counts.y1);
        assertEquals(3, counts.any);
    }

    @Test
    public void studyMetadataByStudyUidWithPathsFromDicomIni() {
        // In these tests the last argument is 1 with a study UID, 2 with series UIDs and 3 with
        // instance UIDs.
        StudyMetadataWithPatient study = (StudyMetadataWithPatient) pacs.getStudyMetadata("1.2.8.1", false, false, 1);
        assertEquals("20240115", study.getStudyDate());
        assertEquals(1, study.getCount());
        assertEquals("DOE JOHN", study.getPatient().getFullName());
        // Paths keep query order, not UID order. Each path is a device root joined with the file's
        // relative path.
        assertEquals(Arrays.asList("/data/conquest/mag0/P1/1.2.8.1.1.1.dcm", "/data/conquest/mag0/P1/1.2.8.1.1.3.dcm",
                        "/data/conquest/mag0/P1/1.2.8.1.1.2.dcm"),
                study.getSeries().get(0).getInstances().stream().map(InstanceMetadata::getPath).collect(Collectors.toList()));
        // With the second argument true, the same study reports two series instead of one.
        assertEquals(2, ((StudyMetadataWithPatient) pacs.getStudyMetadata("1.2.8.1", true, false, 1)).getCount());
    }

    @Test
    public void studyMetadataBySeriesAndInstanceUids() {
        StudyMetadataWithPatient bySeries = (StudyMetadataWithPatient) pacs.getStudyMetadata("1.2.8.2.1", false, false, 2);
        assertEquals("1.2.8.2", bySeries.getUid());
        assertEquals(1, bySeries.getNotes());
        // Several instance UIDs are joined by commas here, and several series UIDs are joined by
        // semicolons below.
        StudyMetadataWithPatient byInstances = (StudyMetadataWithPatient) pacs.getStudyMetadata("1.2.8.1.1.1,1.2.8.1.1.2", false, false, 3);
        assertEquals(2, byInstances.getSeries().get(0).getCount());
        StudyMetadataWithPatient bySeveralSeries = (StudyMetadataWithPatient) pacs.getStudyMetadata("1.2.8.1.1;1.2.8.1.2", true, false, 2);
        assertEquals(Arrays.asList("1.2.8.1.1", "1.2.8.1.2"), bySeveralSeries.getSeries().stream().map(SeriesMetadata::getId).collect(Collectors.toList()));
    }

    @Test
    public void seriesMetadataWithPatient() {
        // The result is a SeriesMetadataWithPatient even though false is passed.
        SeriesMetadataWithPatient series = (SeriesMetadataWithPatient) pacs.getSeriesMetadata("1.2.8.2.1", false);
        assertEquals("MR", series.getModality());
        assertEquals("P2", series.getPatient().getId());
        assertEquals("/mnt/conquest/mag1/P2/my knee.dcm", series.getInstances().get(0).getPath());
    }

    @Test
    public void instanceMetadataWithAndWithoutPatient() {
        InstanceMetadata instance = (InstanceMetadata) pacs.getInstanceMetadata("1.2.8.1.1.2", false, false);
        assertEquals("12", instance.getBitsStored());
        assertEquals("/data/conquest/mag0/P1/1.2.8.1.1.2.dcm", instance.getPath());
        InstanceMetadataWithPatient withPatient = (InstanceMetadataWithPatient) pacs.getInstanceMetadata("1.2.8.2.1.1", true, false);
        assertEquals("ROE JANE", withPatient.getPatient().getFullName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void idLookups() {
        // Each pk returned equals the UID it was looked up by.
        assertEquals("1.2.8.2", ((Map<String, String>) pacs.getStudyPkUidByFileRefPkInstanceUid("1.2.8.2.1.1")).get("studyUid"));
        assertEquals("1.2.8.2.1.1", ((Map<String, String>) pacs.getFileRefPkInstanceUidByInstanceUid("1.2.8.2.1.1")).get("imagePk"));
        assertEquals("1.2.8.2.1.1", ((Map<String, String>) pacs.getInstanceUidByFileRefPkInstanceUid("1.2.8.2.1.1")).get("imageUid"));
        assertEquals("1.2.8.2.1", ((Map<String, String>) pacs.getSeriesPkUidBySeriesUid("1.2.8.2.1")).get("seriesPk"));
        assertEquals(Arrays.asList("1.2.8.1.1"), ((Map<String, Object>) pacs.getSeriesPksUidsByStudyPkUid("1.2.8.1")).get("uids"));
        // This call is checked only for not throwing.
        pacs.fetchStudy("1.2.8.1");
    }

    @Test
    public void withoutAStudyNotesTableNotesAreUnsupported() throws Exception {
        // Drops the table in this test's own database and then builds a new backend on it. Every
        // study then reports notes of 2, in search and in metadata alike.
        H2Databases.execute(host, "drop table studynotes");
        pacs = new ConquestPacs("h2", STUBS, host, "", "sa", "", "", false);
        assertTrue(pacs.getSearchResults(new StudySearchForm()).stream().allMatch(row -> row.notes == 2));
        assertEquals(2, ((StudyMetadataWithPatient) pacs.getStudyMetadata("1.2.8.2", false, false, 1)).getNotes());
    }

    @Test
    public void unknownUidsGiveEmptyObjectsAndEmptyUidsAreRefused() {
        // Unknown UIDs give objects with unset fields, as the converters return for an empty row
        // list, rather than null or an exception.
        assertNull(((StudyMetadataWithPatient) pacs.getStudyMetadata("9.9", false, false, 1)).getUid());
        assertNull(((SeriesMetadata) pacs.getSeriesMetadata("9.9", false)).getId());
        assertNull(((InstanceMetadata) pacs.getInstanceMetadata("9.9", false, false)).getId());
        assertNull(((Map<?, ?>) pacs.getStudyPkUidByFileRefPkInstanceUid("9.9")).get("studyUid"));
        try {
            // An empty UID is refused before any query, with the message that
            // StudyServiceImpl.getMetadata throws.
            pacs.getStudyMetadata("", false, false, 1);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Illegal study uid argument.", e.getMessage());
        }
    }
}
