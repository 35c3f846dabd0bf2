/*
 * Tests the file-system PACS over a temporary folder. Each test starts from the same three DICOM
 * files in two studies, one of them in a sub-folder, plus a text file. The tests check search
 * filters, counts, metadata grouping, UID lookups and the errors for unknown UIDs.
 */
package com.ellerel.pacs.gateway.filesystem;

import static com.ellerel.pacs.gateway.test.DicomFiles.CT_IMAGE;
import static com.ellerel.pacs.gateway.test.DicomFiles.EXPLICIT_LE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellerel.pacs.gateway.sdk.PacsGatewayException;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadata;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;
import com.ellerel.pacs.gateway.test.DicomFiles;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemPacsTest {

    /**
     * Today's date as yyyyMMdd, so study 1.1 stays later than the fixed 2021 cut used in the date
     * filter checks.
     */
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FileSystemPacs pacs;

    @Before
    public void setUp() throws Exception {
        File dir = tmp.getRoot();
        // a1 and sub/a2 are two instances of one series of study 1.1. b1 is study 1.2, dated
        // 20200101.
        writeImage(new File(dir, "a1.dcm"), "1.1", "S1", "P1", "DOE^JOHN", "A1", "CT HEAD", "HOUSE^G", TODAY, "CT", "1.1.1", "1.1.1.1");
        writeImage(new File(dir, "sub/a2.dcm"), "1.1", "S1", "P1", "DOE^JOHN", "A1", "CT HEAD", "HOUSE^G", TODAY, "CT", "1.1.1", "1.1.1.2");
        writeImage(new File(dir, "b1.dcm"), "1.2", "S2", "P2", "ROE^JANE", "A2", "MR KNEE", "GREY^M", "20200101", "MR", "1.2.1", "1.2.1.1");
        // A file that is not DICOM, present so that searches and counts show they pass over it.
        Files.write(new File(dir, "notes.txt").toPath(), "not a DICOM file".getBytes());
        // depth 1: the top folder and one level of sub-folders, as PacsFactory passes "depth"
        pacs = new FileSystemPacs(dir, 1);
    }

    /**
     * Writes one CT image. StudyTime and BitsStored are the same for every file, and the series
     * description is the modality followed by "series".
     */
    private static void writeImage(File file, String study, String studyId, String patientId, String patientName,
                                   String accession, String description, String referring, String date,
                                   String modality, String series, String sop) throws Exception {
        DicomFiles.write(file, "SOPClassUID", CT_IMAGE, "SOPInstanceUID", sop, "StudyInstanceUID", study,
                "SeriesInstanceUID", series, "StudyID", studyId, "PatientID", patientId, "PatientName", patientName,
                "AccessionNumber", accession, "StudyDescription", description, "ReferringPhysicianName", referring,
                "StudyDate", date, "StudyTime", "101500", "Modality", modality, "SeriesDescription", modality + " series",
                "BitsStored", "12");
    }

    /**
     * Runs one search with the form set by the callback and returns the study UIDs sorted, so the
     * checks do not depend on the order of the results.
     */
    private List<String> search(Consumer<StudySearchForm> criteria) {
        StudySearchForm form = new StudySearchForm();
        criteria.accept(form);
        return pacs.getSearchResults(form).stream().map(r -> r.uid).sorted().collect(Collectors.toList());
    }

    @Test
    public void searchGivesOneRowPerStudyAndAppliesEachFilter() throws Exception {
        assertEquals(Arrays.asList("1.1", "1.2"), search(form -> { }));
        // A folder that does not exist gives an empty result, not an error.
        assertEquals(0, new FileSystemPacs(new File(tmp.getRoot(), "missing"), 1).getSearchResults(new StudySearchForm()).size());
        assertEquals(Arrays.asList("1.1"), search(form -> form.setStudyId("S1")));
        assertEquals(Arrays.asList("1.2"), search(form -> form.setPatientId("P2")));
        // Text filters match a part of the value: DOE finds DOE^JOHN and, below, KNEE finds MR
        // KNEE.
        assertEquals(Arrays.asList("1.1"), search(form -> form.setPatientName("DOE")));
        assertEquals(Arrays.asList("1.2"), search(form -> form.setAccessionNo("A2")));
        assertEquals(Arrays.asList("1.2"), search(form -> form.setStudyDescription("KNEE")));
        assertEquals(Arrays.asList("1.1"), search(form -> form.setReferringPhysicianName("HOUSE")));
        // A list of modalities matches a study with any one of them; US matches nothing here.
        assertEquals(Arrays.asList("1.2"), search(form -> form.setModalities(Arrays.asList("MR", "US"))));
        // Parsed in the default time zone, so this is local midnight at the start of 2021, in
        // epoch milliseconds.
        long jan2021 = new SimpleDateFormat("yyyyMMdd").parse("20210101").getTime();
        // "From 2021" keeps only 1.1, dated today. "Up to 2021" keeps only 1.2, dated 20200101.
        assertEquals(Arrays.asList("1.1"), search(form -> form.setStudyDateFrom(jan2021)));
        assertEquals(Arrays.asList("1.2"), search(form -> form.setStudyDateTo(jan2021)));
        assertEquals(1, search(form -> form.setRowCount(1)).size());
    }

    @Test
    public void searchRowCarriesTheStudyFields() {
        StudySearchForm form = new StudySearchForm();
        form.setPatientId("P2");
        // Only b1 has patient P2, so the single row is study 1.2.
        SearchResult row = pacs.getSearchResults(form).iterator().next();
        assertEquals("ROE^JANE", row.patientName);
        assertEquals("MR", row.modality);
        assertEquals("20200101", row.date);
        assertEquals("101500", row.time);
        assertEquals("A2", row.accessionNum);
    }

    @Test
    public void countsAreByFileAndSkipNonDicomFiles() {
        StudyCountResult counts = pacs.getStudyCounts();
        // Both files of study 1.1 carry today's date, so d1 and y1 are 2, one per file rather than
        // one per study. any is 3, the three DICOM files, with notes.txt left out.
        assertEquals(2, counts.d1);
        assertEquals(2, counts.y1);
        assertEquals(3, counts.any);
    }

    @Test
    public void studyMetadataGroupsInstancesBySeries() {
        // Study 1.1 has one series, 1.1.1. Its two instances come from a1.dcm and sub/a2.dcm, so
        // the sub-folder file is grouped with the top-level one.
        StudyMetadata study = (StudyMetadata) pacs.getStudyMetadata("1.1", false, false, 1);
        assertEquals("1.1", study.getUid());
        assertEquals(1, study.getCount());
        SeriesMetadata series = study.getSeries().get(0);
        assertEquals("1.1.1", series.getId());
        assertEquals(2, series.getCount());
        for (InstanceMetadata instance : series.getInstances()) {
            assertTrue(new File(instance.getPath()).isFile());
        }
    }

    @Test
    public void seriesMetadataListsItsInstances() {
        SeriesMetadata series = (SeriesMetadata) pacs.getSeriesMetadata("1.1.1", false);
        assertEquals("CT", series.getModality());
        assertEquals("CT series", series.getDescription());
        // Instance ids are sorted before comparing, since the test does not fix their order.
        assertEquals(Arrays.asList("1.1.1.1", "1.1.1.2"),
                series.getInstances().stream().map(InstanceMetadata::getId).sorted().collect(Collectors.toList()));
    }

    @Test
    public void instanceMetadataReadsFileMetaAndDataset() {
        InstanceMetadata instance = (InstanceMetadata) pacs.getInstanceMetadata("1.2.1.1", false, false);
        assertEquals(CT_IMAGE, instance.getSopClass());
        // Both values come from the written file: the transfer syntax from its meta information
        // and 12 from its dataset.
        assertEquals(EXPLICIT_LE, instance.getTransferSyntax());
        assertEquals("12", instance.getBitsStored());
        assertEquals(new File(tmp.getRoot(), "b1.dcm").getAbsolutePath(), instance.getPath());
    }

    @Test
    public void idLookupsEchoTheirInputButStudyAndSeriesAreLookedUp() {
        assertEquals("1.1", pacs.getStudyPkUidByFileRefPkInstanceUid("1.1.1.2"));
        assertEquals("1.1.1.1", pacs.getFileRefPkInstanceUidByInstanceUid("1.1.1.1"));
        assertEquals("1.1.1.1", pacs.getInstanceUidByFileRefPkInstanceUid("1.1.1.1"));
        assertEquals("1.1.1", pacs.getSeriesPkUidBySeriesUid("1.1.1"));
        assertEquals(Arrays.asList("1.1.1"), pacs.getSeriesPksUidsByStudyPkUid("1.1"));
    }

    @Test
    public void unknownUidsAreUserErrors() {
        // Each call must throw. fail() raises an AssertionError, which this catch does not take,
        // so a call that returns ends the test.
        for (Runnable call : Arrays.<Runnable>asList(
                () -> pacs.getInstanceMetadata("9.9", false, false),
                () -> pacs.getSeriesMetadata("9.9", false),
                () -> pacs.getStudyMetadata("9.9", false, false, 1),
                () -> pacs.getStudyPkUidByFileRefPkInstanceUid("9.9"),
                () -> pacs.getSeriesPksUidsByStudyPkUid("9.9"))) {
            try {
                call.run();
                fail();
            } catch (PacsGatewayException e) {
                assertTrue(e.getMessage().contains("9.9 does not exist"));
            }
        }
    }

    @Test(expected = UnsupportedOperationException.class)
    public void fetchIsNotSupported() {
        pacs.fetchStudy("1.1");
    }
}
