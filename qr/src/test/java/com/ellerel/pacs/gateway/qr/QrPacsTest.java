/*
 * Runs dcmtk's dcmqrscp in a class-wide temporary folder, loads it with five CT and MR images of
 * two patients, and drives one shared QrPacs against it. The tests cover search, counts, study,
 * series and instance metadata, ID lookups, the incoming receiver and failures. setUp writes the
 * files with image(), stores them, then builds the gateway with a cache folder. Retrieved objects
 * land in that cache as study/series/sop.dcm. Server, cache and gateway are static and live across
 * all tests, so the cache fills as tests run, and the server is closed once at the end.
 */
package com.ellerel.pacs.gateway.qr;

import static com.ellerel.pacs.gateway.test.DicomFiles.CT_IMAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellerel.pacs.gateway.sdk.PacsGatewayException;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadata;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;
import com.ellerel.pacs.gateway.test.DicomFiles;
import com.ellerel.pacs.gateway.test.Dcmqrscp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * QrPacs as PacsFactory builds it, against dcmtk's dcmqrscp on loopback.
 */
public class QrPacsTest {

    /**
     * Static, so one folder holds the server's data, the cache and the written .dcm files for the
     * whole class; as a class rule it is deleted only after tearDown has closed the server.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Dcmqrscp pacsServer;
    private static File cacheDir;
    private static QrPacs pacs;

    @BeforeClass
    public static void setUp() throws Exception {
        pacsServer = new Dcmqrscp(tmp.newFolder("pacs"));
        pacsServer.store(
                image("a1", "1.9.1", "1.9.1.1", "1.9.1.1.1", "P1", "DOE^JOHN", "20240115", "CT", "3"),
                image("a2", "1.9.1", "1.9.1.1", "1.9.1.1.2", "P1", "DOE^JOHN", "20240115", "CT", "1"),
                // series number 1 too, its instance sorted between those of 1.9.1.1
                image("a4", "1.9.1", "1.9.1.11", "1.9.1.11.1", "P1", "DOE^JOHN", "20240115", "CT", "2"),
                image("a3", "1.9.1", "1.9.1.2", "1.9.1.2.1", "P1", "DOE^JOHN", "20240115", "CT", "1"),
                image("b1", "1.9.2", "1.9.2.1", "1.9.2.1.1", "P2", "ROE^JANE", "20230601", "MR", "1"));
        cacheDir = tmp.newFolder("cache");
        // pacsServer.receiverPort is where the gateway takes objects in;
        // theReceiverFilesObjectsByStudyAndSeries sends to that port directly and then finds the
        // file in the cache.
        pacs = new QrPacs("127.0.0.1", pacsServer.receiverPort, "GATEWAY", "localhost", pacsServer.port, "PACS",
                cacheDir.getPath(), false, true);
    }

    @AfterClass
    public static void tearDown() {
        pacsServer.close();
    }

    private static File image(String name, String study, String series, String sop, String patientId, String patientName,
                              String date, String modality, String instanceNumber) throws Exception {
        return DicomFiles.write(new File(tmp.getRoot(), name + ".dcm"), "SOPClassUID", CT_IMAGE, "SOPInstanceUID", sop,
                "StudyInstanceUID", study, "SeriesInstanceUID", series, "PatientID", patientId, "PatientName", patientName,
                "StudyDate", date, "StudyTime", "101500", "StudyID", "S" + study, "AccessionNumber", "A" + study,
                "Modality", modality, "SeriesNumber", series.substring(series.length() - 1), "InstanceNumber", instanceNumber,
                "SeriesDescription", modality + " series", "StudyDescription", modality + " study");
    }

    private static List<String> search(Consumer<StudySearchForm> criteria) {
        StudySearchForm form = new StudySearchForm();
        criteria.accept(form);
        // Keeps only the study UIDs and sorts them, so assertions don't depend on the order the
        // PACS answers in.
        return pacs.getSearchResults(form).stream().map(row -> row.uid).sorted().collect(Collectors.toList());
    }

    @Test
    public void searchSendsFiltersAndDatesToThePacs() throws Exception {
        assertEquals(Arrays.asList("1.9.1", "1.9.2"), search(form -> { }));
        assertEquals(Arrays.asList("1.9.2"), search(form -> form.setPatientName("ROE")));
        assertEquals(Arrays.asList("1.9.1"), search(form -> form.setPatientId("P1")));
        // The stored accession numbers are A1.9.1 and A1.9.2 and the descriptions CT study and MR
        // study, so these two filters match on part of the value.
        assertEquals(Arrays.asList("1.9.1"), search(form -> form.setAccessionNo("1.9.1")));
        assertEquals(Arrays.asList("1.9.2"), search(form -> form.setStudyDescription("MR")));
        // Midnight of 1 January 2024 in the default time zone; the CT study of 15 January 2024
        // lies after it and the MR study of 1 June 2023 before it.
        long jan2024 = new SimpleDateFormat("yyyyMMdd").parse("20240101").getTime();
        assertEquals(Arrays.asList("1.9.1"), search(form -> form.setStudyDateFrom(jan2024)));
        assertEquals(Arrays.asList("1.9.2"), search(form -> form.setStudyDateTo(jan2024)));
        SearchResult row = pacs.getSearchResults(new StudySearchForm()).stream().filter(r -> r.uid.equals("1.9.2")).findFirst().get();
        // The caret between family and given name comes back as a space, StudyTime 101500 as
        // 10:15, and the row's modality as an empty string.
        assertEquals("ROE JANE", row.patientName);
        assertEquals(LocalDate.of(2023, 6, 1), row.date);
        assertEquals(LocalTime.of(10, 15), row.time);
        assertEquals("", row.modality);
    }

    @Test
    public void searchRefusesSeveralModalitiesUnlessAllowed() {
        try {
            search(form -> form.setModalities(Arrays.asList("CT", "MR")));
            fail();
        } catch (PacsGatewayException e) {
            assertEquals("Please select only one modality", e.getMessage());
        }
        // One modality is accepted, and the size asserted here equals both stored studies.
        assertEquals(2, search(form -> form.setModalities(Arrays.asList("CT"))).size());
    }

    @Test
    public void countsAreZero() {
        StudyCountResult counts = pacs.getStudyCounts();
        assertEquals(0, counts.any + counts.d1 + counts.y1);
    }

    @Test
    public void studyMetadataFetchesTheStudyIntoTheCacheFirst() {
        StudyMetadataWithPatient study = (StudyMetadataWithPatient) pacs.getStudyMetadata("1.9.1", false, false, 1);
        assertEquals("DOE JOHN", study.getPatient().getFullName());
        assertEquals(LocalDate.of(2024, 1, 15), study.getStudyDate());
        assertEquals(Arrays.asList("1.9.1.1*1.9.1", "1.9.1.11*1.9.1", "1.9.1.2*1.9.1"), study.getSeries().stream().map(SeriesMetadata::getId).collect(Collectors.toList()));
        assertEquals(3, study.getCount());
        List<InstanceMetadata> instances = study.getSeries().get(0).getInstances();
        // sorted by instance number
        assertEquals(Arrays.asList("1.9.1.1.2*1.9.1.1*1.9.1", "1.9.1.1.1*1.9.1.1*1.9.1"), instances.stream().map(InstanceMetadata::getId).collect(Collectors.toList()));
        // Instance number 1 comes first; its path is absolute inside the cache: study folder,
        // series folder, then the SOP UID with .dcm.
        assertEquals(new File(cacheDir, "1.9.1/1.9.1.1/1.9.1.1.2.dcm").getAbsolutePath(), instances.get(0).getPath());

        // With the third argument true the result is cast only to StudyMetadata, and the count
        // stays 3.
        StudyMetadata cached = (StudyMetadata) pacs.getStudyMetadata("1.9.1", false, true, 1);
        assertEquals(3, cached.getCount());
    }

    @Test
    public void seriesMetadataFromThePacsAndFromTheCache() {
        // Retrieves the MR study before the series is read; the file check shows it landed at
        // study/series/sop.dcm.
        pacs.fetchStudy("1.9.2");
        assertTrue(new File(cacheDir, "1.9.2/1.9.2.1/1.9.2.1.1.dcm").isFile());
        SeriesMetadataWithPatient series = (SeriesMetadataWithPatient) pacs.getSeriesMetadata("1.9.2.1*1.9.2", false);
        assertEquals("MR", series.getModality());
        assertEquals("P2", series.getPatient().getId());
        assertEquals(1, series.getCount());
        assertNotNull(series.getInstances().get(0).getPath());
        // With the second argument true the result is plain SeriesMetadata, and instance IDs carry
        // the full chain sop*series*study.
        SeriesMetadata cached = (SeriesMetadata) pacs.getSeriesMetadata("1.9.2.1*1.9.2", true);
        assertEquals("1.9.2.1.1*1.9.2.1*1.9.2", cached.getInstances().get(0).getId());
    }

    @Test
    public void instanceMetadataByCompoundOrBareUid() {
        InstanceMetadataWithPatient instance = (InstanceMetadataWithPatient) pacs.getInstanceMetadata("1.9.2.1.1*1.9.2.1*1.9.2", true, false);
        assertEquals("1.9.2.1.1", instance.getId());
        // Unlike the study's patient in the earlier test, this full name keeps the DICOM caret.
        assertEquals("ROE^JANE", instance.getPatient().getFullName());
        // a bare SOP Instance UID is found study by study and series by series
        assertEquals("1.9.1.2.1", ((InstanceMetadata) pacs.getInstanceMetadata("1.9.1.2.1", false, false)).getId());
        // An unknown compound ID with the third argument true raises nothing: the ID is the SOP
        // part and the path is null.
        InstanceMetadata notCached = (InstanceMetadata) pacs.getInstanceMetadata("9.9*9.9*9.9", false, true);
        assertEquals("9.9", notCached.getId());
        assertNull(notCached.getPath());
    }

    @Test
    public void idLookupsEchoTheirInput() {
        // Each lookup returns the UID it was given.
        assertEquals("1.9.1.1.1", pacs.getStudyPkUidByFileRefPkInstanceUid("1.9.1.1.1"));
        assertEquals("1.9.1.1.1", pacs.getFileRefPkInstanceUidByInstanceUid("1.9.1.1.1"));
        assertEquals("1.9.1.1.1", pacs.getInstanceUidByFileRefPkInstanceUid("1.9.1.1.1"));
        assertEquals("1.9.1.1", pacs.getSeriesPkUidBySeriesUid("1.9.1.1"));
        assertEquals("1.9.1", pacs.getSeriesPksUidsByStudyPkUid("1.9.1"));
    }

    @Test
    public void theReceiverFilesObjectsByStudyAndSeries() throws Exception {
        File sent = image("c1", "1.9.3", "1.9.3.1", "1.9.3.1.1", "P3", "POE^ED", "20220101", "US", "1");
        // Sends the file as a peer would, addressed to GATEWAY on the receiver port; the cache
        // file is checked as soon as store returns.
        Dcmqrscp.store("GATEWAY", pacsServer.receiverPort, sent);
        assertTrue(new File(cacheDir, "1.9.3/1.9.3.1/1.9.3.1.1.dcm").isFile());
    }

    @Test
    public void unknownStudyAndUnreachablePeerFail() throws Exception {
        try {
            // An unknown study fails with this message and leaves no 9.9 folder in the cache.
            pacs.getStudyMetadata("9.9", false, false, 1);
            fail();
        } catch (PacsGatewayException e) {
            assertEquals("Study with UID 9.9 does not exist", e.getMessage());
        }
        assertFalse(new File(cacheDir, "9.9").exists());
        // A free port with nothing listening on it; the search reports the connection error as the
        // cause of a RuntimeException.
        QrPacs unreachable = new QrPacs(null, null, "GATEWAY", "localhost", Dcmqrscp.freePort(), "PACS", cacheDir.getPath(), false, false);
        try {
            unreachable.getSearchResults(new StudySearchForm());
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof java.io.IOException);
        }
        // a retrieve from an unreachable peer, or to a destination that the PACS doesn't know,
        // fails each time it is asked for
        for (QrPacs fetching : Arrays.asList(
                new QrPacs(null, null, "GATEWAY", "localhost", Dcmqrscp.freePort(), "PACS", cacheDir.getPath(), false, true),
                new QrPacs(null, null, "NOBODY", "localhost", pacsServer.port, "PACS", cacheDir.getPath(), false, true))) {
            // Two tries per gateway: the second fetch must fail the same way as the first.
            for (int i = 0; i < 2; i++) {
                try {
                    fetching.fetchStudy("1.9.1");
                    fail();
                } catch (RuntimeException e) {
                    assertTrue(e.getCause() instanceof java.io.IOException);
                }
            }
        }
    }
}
