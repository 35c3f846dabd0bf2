package com.ellerel.pacs.gateway.dcm4chee4;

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
import java.time.LocalTime;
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

public class Dcm4chee4PacsTest {

    /**
     * The counter is static because JUnit makes a new instance per test, so every loaded database,
     * the search test's extra one included, gets a new name.
     */
    private static int databases;

    private String host;
    private Dcm4chee4Pacs pacs;

    @Before
    public void setUp() throws Exception {
        host = H2Databases.load("dcm4chee4_" + databases++, "../stubs/db/dcm4chee4/schema.sql");
        // BASIC_ISO_DATE formats today as yyyyMMdd, for example 20240115, matching the text form
        // of the study_date column.
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        // The fixed time 090000.000 has the HHmmss.SSS text form; today's date alone puts this
        // study in the last day and week.
        H2Databases.execute(host, "insert into study values (3, 1, '1.2.4.3', 'S3', '" + today + "', '090000.000', 'A3', null, 'TODAY', 'CT', null)");
        H2Databases.execute(host, "insert into series values (31, 3, '1.2.4.3.1', '1', 'CT', 'Chest', 'CTAE')");
        pacs = new Dcm4chee4Pacs("h2", host, "", "sa", "", false);
    }

    /**
     * Applies the given setter calls to a blank form and returns the study uids in result order,
     * so the assertions also check order.
     */
    private List<String> search(Consumer<StudySearchForm> criteria) {
        StudySearchForm form = new StudySearchForm();
        criteria.accept(form);
        return pacs.getSearchResults(form).stream().map(row -> row.uid).collect(Collectors.toList());
    }

    @Test
    public void searchGivesOneRowPerStudyWithItsSourceAEs() throws Exception {
        // a second backend of the same type keeps to its own database
        new Dcm4chee4Pacs("h2", H2Databases.load("dcm4chee4_" + databases++, "../stubs/db/dcm4chee4/schema.sql"), "", "sa", "", false);
        Collection<SearchResult> rows = pacs.getSearchResults(new StudySearchForm());
        assertEquals(Arrays.asList("1.2.4.3", "1.2.4.1", "1.2.4.2"), rows.stream().map(row -> row.uid).collect(Collectors.toList()));
        SearchResult mr = rows.stream().filter(row -> row.uid.equals("1.2.4.2")).findFirst().get();
        assertEquals("ROE JANE", mr.patientName);
        assertEquals(LocalDate.of(2023, 6, 1), mr.date);
        assertEquals(LocalTime.of(8, 30), mr.time);
        assertEquals("GREY MEREDITH", mr.referringPhysician);
        assertEquals(0, mr.notes);
        // The source AEs of the study's series are merged into one backslash-separated value. The
        // split pattern matches one literal backslash, and sorting removes any dependence on merge
        // order.
        assertEquals(Arrays.asList("MRAE", "MRAE2"), Arrays.stream(mr.sourceAE.split("\\\\")).sorted().collect(Collectors.toList()));
        assertEquals(1, rows.stream().filter(row -> row.uid.equals("1.2.4.1")).findFirst().get().notes);
    }

    @Test
    public void searchAppliesEachFilterAndTheRowCount() throws Exception {
        // This is local midnight of 1 January 2024 in epoch milliseconds, because SimpleDateFormat
        // uses the default time zone.
        long jan2024 = new SimpleDateFormat("yyyyMMdd").parse("20240101").getTime();
        assertEquals(Arrays.asList("1.2.4.2"), search(form -> form.setPatientId("p2")));
        // The partial, lowercase "p2" above finds a study, while "P" with exact matching finds
        // none.
        assertEquals(Collections.emptyList(), search(form -> { form.setPatientId("P"); form.setExactPatientId(true); }));
        assertEquals(Arrays.asList("1.2.4.2"), search(form -> form.setPatientName("jane")));
        assertEquals(Arrays.asList("1.2.4.1"), search(form -> form.setAccessionNo("a1")));
        assertEquals(Arrays.asList("1.2.4.2"), search(form -> form.setStudyDescription("knee")));
        assertEquals(Arrays.asList("1.2.4.2"), search(form -> form.setStudyDateTo(jan2024)));
        assertEquals(Arrays.asList("1.2.4.3", "1.2.4.1"), search(form -> form.setStudyDateFrom(jan2024)));
        assertEquals(Arrays.asList("1.2.4.2"), search(form -> form.setModalities(Arrays.asList("MR"))));
        assertEquals(2, search(form -> form.setRowCount(1)).size());
    }

    @Test
    public void countsByStudyDate() {
        StudyCountResult counts = pacs.getStudyCounts();
        // Only today's study falls within the last day and the last week; any counts all three.
        assertEquals(1, counts.d1);
        assertEquals(1, counts.w1);
        assertEquals(3, counts.any);
    }

    @Test
    public void studyMetadataOrdersSeriesAndJoinsFilePaths() {
        StudyMetadataWithPatient study = (StudyMetadataWithPatient) pacs.getStudyMetadata("1.2.4.2", false, false, 1);
        assertEquals(LocalDate.of(2023, 6, 1), study.getStudyDate());
        assertEquals(LocalTime.of(8, 30), study.getStudyTime());
        assertEquals("DOE", ((StudyMetadataWithPatient) pacs.getStudyMetadata("1.2.4.1", false, false, 1)).getPatient().getLastName());
        assertEquals("JANE", study.getPatient().getFirstName());
        // a series numbered "*" comes first
        assertEquals(Arrays.asList("1.2.4.2.2", "1.2.4.2.1"), study.getSeries().stream().map(SeriesMetadata::getId).collect(Collectors.toList()));
        // Index 1 is series 1.2.4.2.1 because the "*" series sorts first, and its first instance
        // holds the knee file.
        InstanceMetadata knee = study.getSeries().get(1).getInstances().get(0);
        // The path is the filesystem URI joined with the file_ref filepath, space kept, and it
        // starts with a slash.
        assertEquals("/archive/fs2/2023/6/1/8/my knee", knee.getPath());
        assertEquals("1.2.840.10008.1.2.4.70", knee.getTransferSyntax());
    }

    @Test
    public void studyMetadataDropsPresentationStatesUnlessTheFilterIsOff() {
        assertEquals(1, ((StudyMetadataWithPatient) pacs.getStudyMetadata("1.2.4.1", false, false, 1)).getCount());
        // Turning the filter off brings the presentation state back, so one object becomes two.
        assertEquals(2, ((StudyMetadataWithPatient) pacs.getStudyMetadata("1.2.4.1", true, false, 1)).getCount());
    }

    @Test
    public void seriesMetadataWithPatient() {
        SeriesMetadataWithPatient series = (SeriesMetadataWithPatient) pacs.getSeriesMetadata("1.2.4.1.1", false);
        assertEquals("CTAE", series.getSourceAE());
        assertEquals(2, series.getCount());
        assertEquals("P1", series.getPatient().getId());
        assertEquals(Arrays.asList("/archive/fs1/2024/1/15/10/1.2.4.1.1.1", "/archive/fs1/2024/1/15/10/1.2.4.1.1.2"),
                series.getInstances().stream().map(InstanceMetadata::getPath).collect(Collectors.toList()));
    }

    @Test
    public void instanceMetadataWithAndWithoutPatientOrFile() {
        // the replaced copy of 1.2.4.1.1.2 is left out
        InstanceMetadata instance = (InstanceMetadata) pacs.getInstanceMetadata("1.2.4.1.1.2", false, false);
        // Only the current copy's file path is returned, even though an older copy shares the uid.
        assertEquals("/archive/fs1/2024/1/15/10/1.2.4.1.1.2", instance.getPath());
        InstanceMetadataWithPatient withPatient = (InstanceMetadataWithPatient) pacs.getInstanceMetadata("1.2.4.2.1.1", true, false);
        assertEquals("ROE JANE", withPatient.getPatient().getFullName());
        // Instance 1.2.4.2.2.1 has no file_ref, so its path is null.
        assertNull(((InstanceMetadata) pacs.getInstanceMetadata("1.2.4.2.2.1", false, false)).getPath());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void idLookupsMapUidsToPrimaryKeys() {
        // Lookups answer with maps of strings, keys included as text such as "211" and "21". The
        // uid list keeps the study's series order.
        assertEquals("1.2.4.2", ((Map<String, String>) pacs.getStudyPkUidByFileRefPkInstanceUid("1.2.4.2.1.1")).get("studyUid"));
        assertEquals("211", ((Map<String, String>) pacs.getFileRefPkInstanceUidByInstanceUid("1.2.4.2.1.1")).get("imagePk"));
        assertEquals("1.2.4.2.1.1", ((Map<String, String>) pacs.getInstanceUidByFileRefPkInstanceUid("211")).get("imageUid"));
        assertEquals("21", ((Map<String, String>) pacs.getSeriesPkUidBySeriesUid("1.2.4.2.1")).get("seriesPk"));
        assertEquals(Arrays.asList("1.2.4.2.2", "1.2.4.2.1"), ((Map<String, Object>) pacs.getSeriesPksUidsByStudyPkUid("1.2.4.2")).get("uids"));
    }

    @Test
    public void withoutAStudyNotesTableNotesAreUnsupported() throws Exception {
        // The backend is rebuilt after the drop, so it starts on the schema without notes. Every
        // row and the study metadata then report 2, unlike the 0 and 1 note counts seen with the
        // table.
        H2Databases.execute(host, "drop table studynotes");
        pacs = new Dcm4chee4Pacs("h2", host, "", "sa", "", false);
        assertTrue(pacs.getSearchResults(new StudySearchForm()).stream().allMatch(row -> row.notes == 2));
        assertEquals(2, ((StudyMetadataWithPatient) pacs.getStudyMetadata("1.2.4.1", false, false, 1)).getNotes());
    }

    @Test
    public void unknownUidsFailAndFetchIsNotSupported() {
        for (Runnable call : Arrays.<Runnable>asList(
                () -> pacs.getStudyMetadata("9.9", false, false, 1),
                () -> pacs.getSeriesMetadata("9.9", false),
                () -> pacs.getInstanceMetadata("9.9", false, false),
                () -> pacs.fetchStudy("1.2.4.1"))) {
            // The UnsupportedOperationException catch must stay ahead of RuntimeException, its
            // superclass. The AssertionError that fail() throws is an Error, so neither catch
            // hides a call that did not throw.
            try {
                call.run();
                fail();
            } catch (UnsupportedOperationException e) {
                assertEquals("Not implemented.", e.getMessage());
            } catch (RuntimeException e) {
                // The actual message is passed as the failure text, so an unexpected error shows
                // what was thrown.
                assertTrue(e.getMessage(), e.getMessage().contains("<9.9> does not exist"));
            }
        }
    }
}
