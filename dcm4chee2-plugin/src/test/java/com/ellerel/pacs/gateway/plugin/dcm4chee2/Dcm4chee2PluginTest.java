/*
 * Runs the plug-in's Search and Image against an H2 database that is loaded once from the
 * dcm4chee2 schema script, with storage folders inside a class-wide temporary folder. setUp must
 * run before any test, because it builds the one Config that both objects share. That Config maps
 * the stored archive path /archive/fs1 to a temporary folder. The search tests check result order,
 * attribute formats and each filter. The image tests write files into the storage folders and
 * expect the image path to resolve to them.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellerel.pacs.gateway.plugin.dcm4chee2.exception.Dcm4chee2PluginException;
import com.ellerel.pacs.gateway.sdk.SearchAPI.Query;
import com.ellerel.pacs.gateway.sdk.model.Study;
import com.ellerel.pacs.gateway.sdk.model.Tags;
import com.ellerel.pacs.gateway.test.H2Databases;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plug-in's Search and Image as a host builds them, on the dcm4chee2 schema of stubs/db in H2.
 */
public class Dcm4chee2PluginTest {

    /**
     * The folder is created before setUp and deleted after the last test, so files written by one
     * test stay on disk for the tests that run later.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These fields are static so that the database and storage prepared once in setUp serve every
     * test.
     */
    private static Search search;
    private static Image image;
    private static File mapped;
    private static File defaultStorage;

    @BeforeClass
    public static void setUp() throws Exception {
        // The returned string forms the JDBC URL after "jdbc:h2:". The schema script path is
        // relative to the working directory.
        String host = H2Databases.load("plugin_dcm4chee2", "../stubs/db/dcm4chee2/schema.sql");
        mapped = tmp.newFolder("fs1");
        defaultStorage = tmp.newFolder("storage");
        // Stored paths under /archive/fs1 resolve into the temporary fs1 folder. The last image
        // tests expect relative directory paths to fall under defaultStorage instead.
        Config config = new Config.Builder().setStorageId("dcm4chee2").setUrl("jdbc:h2:" + host).setUsername("sa")
                .setPassword("").setDefaultStoragePath(defaultStorage.getPath())
                .setMappedStorageLocations("/archive/fs1=" + mapped.getPath()).build();
        search = new Search(config);
        image = new Image(config);
    }

    /**
     * Takes alternating tag and value arguments, such as find(Tags.PATIENT_ID, "p1"), and returns
     * the matching study UIDs in result order. An odd number of arguments fails with an index
     * error, and a tag that is not an Integer fails the cast.
     */
    private static List<String> find(Object... filters) {
        Query query = new Query();
        for (int i = 0; i < filters.length; i += 2) {
            query.addFilter((Integer) filters[i], filters[i + 1]);
        }
        return search.findStudies(query).stream().map(Study::getUid).collect(Collectors.toList());
    }

    /**
     * An empty query applies no filter, so the result holds every study, and the newest one is
     * expected first.
     */
    @Test
    public void findStudiesNewestFirstWithTheStudyFields() {
        List<Study> studies = search.findStudies(new Query()).stream().collect(Collectors.toList());
        assertEquals("1.2.2.1", studies.get(0).getUid());
        Study study = studies.get(0);
        // The date and the time both come from the one study date-time column, formatted as
        // 2024-01-15 and 10:15:00.
        assertEquals("2024-01-15", study.getAttribute(Tags.STUDY_DATE));
        assertEquals("10:15:00", study.getAttribute(Tags.STUDY_TIME));
        assertEquals("DOE JOHN", study.getAttribute(Tags.PATIENT_NAME));
        assertEquals("CT", study.getAttribute(Tags.MODALITY));
        // Below, the second study's titles are split on a single backslash, which the regex "\\\\"
        // matches. They are sorted because the join order follows the row order.
        assertEquals("CTAE", study.getAttribute(Tags.SOURCE_AE_TITLE));
        // one study, although its series come from two source AE titles
        assertEquals(Arrays.asList("MRAE", "MRAE2"),
                Arrays.stream(studies.get(1).getAttribute(Tags.SOURCE_AE_TITLE).toString().split("\\\\")).sorted().collect(Collectors.toList()));
    }

    @Test
    public void findStudiesAppliesEachFilter() {
        // Each call sends one filter, or one filter together with its strict flag. For example,
        // "p1" matches without the flag, while "P" with the strict flag matches nothing.
        assertEquals(Arrays.asList("1.2.2.2"), find(Tags.STUDY_INSTANCE_UID, "1.2.2.2"));
        assertEquals(Arrays.asList("1.2.2.1"), find(Tags.PATIENT_ID, "p1"));
        assertEquals(Collections.emptyList(), find(Tags.PATIENT_ID, "P", Tags.STRICT_PATIENT_ID, "yes"));
        assertEquals(Arrays.asList("1.2.2.1"), find(Tags.PATIENT_ID, "p1", Tags.STRICT_PATIENT_ID, "yes"));
        assertEquals(Arrays.asList("1.2.2.2"), find(Tags.PATIENT_NAME, "jane"));
        assertEquals(Arrays.asList("1.2.2.1"), find(Tags.ACCESSION_NUMBER, "a1"));
        assertEquals(Collections.emptyList(), find(Tags.ACCESSION_NUMBER, "A", Tags.STRICT_ACCESSION_NUMBER, "yes"));
        assertEquals(Arrays.asList("1.2.2.2"), find(Tags.STUDY_DESCRIPTION, "knee"));
        // "20240101-" is a range with no end, so it keeps studies from that day on.
        // "20230601-20230601" is a one-day range.
        assertEquals(Arrays.asList("1.2.2.1"), find(Tags.STUDY_DATE, "20240101-"));
        assertEquals(Arrays.asList("1.2.2.2"), find(Tags.STUDY_DATE, "20230601-20230601"));
        assertEquals(Arrays.asList("1.2.2.2"), find(Tags.SOURCE_AE_TITLE, "MRAE2"));
        assertEquals(Arrays.asList("1.2.2.1"), find(Tags.MODALITY, "CT"));
        // The Java literal is CT\MR, a backslash-separated list that matches studies of either
        // modality.
        assertEquals(Arrays.asList("1.2.2.1", "1.2.2.2"), find(Tags.MODALITY, "CT\\MR"));
    }

    @Test
    public void unsupportedFilterFindsNothing() {
        // A filter on a tag the search does not support empties the result instead of being
        // ignored.
        assertEquals(Collections.emptyList(), find(Tags.SERIES_DESCRIPTION, "Head"));
    }

    @Test
    public void findStudyWithSeriesAndInstancesInNumberOrder() {
        // The fields argument is empty, yet the result still carries the series and their images.
        Study study = search.findStudy("1.2.2.2", Collections.emptyList()).get();
        assertEquals("ROE JANE", study.getAttribute(Tags.PATIENT_NAME));
        // The received date carries both date and time, 2023-06-01 08:45:00, unlike the date-only
        // study date.
        assertEquals("2023-06-01 08:45:00", study.getAttribute(Tags.STUDY_RECEIVED_DATE));
        // the series numbered "*" comes first
        assertTrue(study.toString().indexOf("1.2.2.2.2") < study.toString().indexOf("1.2.2.2.1 "));
        // The transfer syntax is read from the image's file record.
        assertEquals("1.2.840.10008.1.2.4.70", study.getSeries("1.2.2.2.1").getImage("1.2.2.2.1.1").getAttribute(Tags.TRANSFER_SYNTAX_UID));
        // by the default method of SearchAPI
        Query query = new Query().addFilter(Tags.STUDY_INSTANCE_UID, "1.2.2.1");
        assertTrue(search.findStudy(query).get().getSeries("1.2.2.1.1").hasImage("1.2.2.1.1.2"));
    }

    @Test
    public void studyNotFound() {
        // An unknown UID is expected to throw with this message rather than return an empty
        // Optional.
        try {
            search.findStudy("9.9", Collections.emptyList());
            fail();
        } catch (Dcm4chee2PluginException e) {
            assertEquals("Object not found", e.getMessage());
        }
    }

    @Test
    public void imagePathThroughTheMappedStorageLocations() throws Exception {
        // The path below fs1 must match the stored location under /archive/fs1, so the file is
        // written exactly there for the lookup to find it.
        File file = new File(mapped, "2024/1/15/10/1.2.2.1.1.2");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "DICOM".getBytes());
        assertEquals(file.toPath(), image.getImagePath("1.2.2.1", "1.2.2.1.1", "1.2.2.1.1.2"));
        // The stream reads the same file, so its content is the five bytes written above.
        try (InputStream in = image.getImageInputStream("1.2.2.1", "1.2.2.1.1", "1.2.2.1.1.2")) {
            assertEquals("DICOM", new String(in.readAllBytes()));
        }
    }

    @Test
    public void relativeDirectoryPathIsUnderTheDefaultStoragePath() throws Exception {
        // This filesystem row's directory is relative, so the file is looked up under
        // defaultStorage. The file name also contains a space.
        File file = new File(defaultStorage, "archive/fs2/2023/6/1/8/my knee");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "DICOM".getBytes());
        assertEquals(file.toPath(), image.getImagePath("1.2.2.2", "1.2.2.2.1", "1.2.2.2.1.1"));
    }

    @Test
    public void missingFileFails() {
        // No file is written for this instance, so resolving its path fails.
        try {
            image.getImagePath("1.2.2.1", "1.2.2.1.1", "1.2.2.1.1.1");
            fail();
        } catch (Dcm4chee2PluginException e) {
            assertEquals("SOP instance file not found", e.getMessage());
        }
    }
}
