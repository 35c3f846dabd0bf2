/*
 * Tests the query/retrieve plug-in end to end against a live DICOM server on loopback. setUp
 * stores four images in two studies for two patients and starts a storage receiver that writes
 * into the cache folder. Each test builds CFind, CMove or CStore through reflection and checks
 * what searches, fetches and stores return. The server, receiver and cache are static, so every
 * test of the class shares them.
 */
package com.ellerel.pacs.gateway.plugin.qr;

import static com.ellerel.pacs.gateway.test.DicomFiles.CT_IMAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellerel.pacs.gateway.sdk.SearchAPI.Query;
import com.ellerel.pacs.gateway.sdk.model.ExtraParameters;
import com.ellerel.pacs.gateway.sdk.model.Study;
import com.ellerel.pacs.gateway.sdk.model.Tags;
import com.ellerel.pacs.gateway.test.Dcmqrscp;
import com.ellerel.pacs.gateway.test.DicomFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.dcm4che2.tool.dcmrcv.DcmRcv;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plug-in's CFind, CMove and CStore as a host builds them (fields set by name), against dcmtk's
 * dcmqrscp on loopback; the test, as the host, runs the storage receiver that C-MOVE sends to.
 */
public class QrPluginTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Dcmqrscp pacsServer;
    private static File cacheDir;

    @BeforeClass
    public static void setUp() throws Exception {
        pacsServer = new Dcmqrscp(tmp.newFolder("pacs"));
        pacsServer.store(
                image("a1", "1.7.1", "1.7.1.1", "1.7.1.1.1", "P1", "DOE^JOHN", "CT", "2"),
                image("a2", "1.7.1", "1.7.1.1", "1.7.1.1.2", "P1", "DOE^JOHN", "CT", "1"),
                image("a3", "1.7.1", "1.7.1.2", "1.7.1.2.1", "P1", "DOE^JOHN", "SR", "1"),
                image("b1", "1.7.2", "1.7.2.1", "1.7.2.1.1", "P2", "ROE^JANE", "MR", "1"));
        cacheDir = tmp.newFolder("cache");
        DcmRcv receiver = new DcmRcv();
        receiver.setHostname("127.0.0.1");
        receiver.setPort(pacsServer.receiverPort);
        // The receiver uses the same AE title that plugin sets as localAET and listens on the
        // server's receiver port, so the server can send moved images to it.
        receiver.setAEtitle("GATEWAY");
        receiver.setDestination(cacheDir.getPath());
        receiver.start();
    }

    @AfterClass
    public static void tearDown() {
        pacsServer.close();
    }

    private static File image(String name, String study, String series, String sop, String patientId, String patientName,
                              String modality, String instanceNumber) throws Exception {
        return DicomFiles.write(new File(tmp.getRoot(), name + ".dcm"), "SOPClassUID", CT_IMAGE, "SOPInstanceUID", sop,
                "StudyInstanceUID", study, "SeriesInstanceUID", series, "PatientID", patientId, "PatientName", patientName,
                "StudyDate", "20240115", "StudyTime", "101500", "AccessionNumber", "A" + study, "Modality", modality,
                "SeriesNumber", series.substring(series.length() - 1), "InstanceNumber", instanceNumber,
                "StudyDescription", modality + " study");
    }

    /**
     * Defaults are set first and the caller's pairs after, so a caller's pair wins, as
     * "remotePort", 0 does below. Only fields declared by the object's own class are matched, and
     * a name with no such field is skipped without error.
     */
    private static <T> T plugin(T plugin, Object... fieldsAndValues) throws Exception {
        Object[] all = new Object[] {"id", "qr", "localAET", "GATEWAY", "remoteAET", "PACS", "remoteHost", "localhost",
                "remotePort", pacsServer.port};
        for (Object[] values : Arrays.asList(all, fieldsAndValues)) {
            for (int i = 0; i < values.length; i += 2) {
                for (Field field : plugin.getClass().getDeclaredFields()) {
                    if (field.getName().equals(values[i])) {
                        field.setAccessible(true);
                        field.set(plugin, values[i + 1]);
                    }
                }
            }
        }
        return plugin;
    }

    private static CFind cfind(boolean studyLevel) throws Exception {
        // Multiple modalities are switched off so that the test with a two-value modality filter
        // meets the refusal.
        return plugin(new CFind(), "studyLevelRequest", studyLevel, "multipleModalitySupport", false);
    }

    private static List<String> uids(java.util.Collection<Study> studies) {
        // Sorting makes the comparison independent of the order of the server's answers.
        return studies.stream().map(Study::getUid).sorted().collect(Collectors.toList());
    }

    @Test
    public void studyLevelSearchWithFiltersFieldsAndModalities() throws Exception {
        Query query = new Query().addFilter(Tags.PATIENT_NAME, "DOE").addField(Tags.PATIENT_NAME).addField(Tags.MODALITY);
        List<Study> studies = cfind(true).findStudies(query).stream().collect(Collectors.toList());
        assertEquals(1, studies.size());
        assertEquals("DOE^JOHN", studies.get(0).getAttribute(Tags.PATIENT_NAME));
        // The study's modality attribute joins the modalities of its series with ", "; the split
        // and sort keep the check independent of their order.
        assertEquals(Arrays.asList("CT", "SR"), Arrays.stream(studies.get(0).getAttribute(Tags.MODALITY).toString().split(", ")).sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList("1.7.2"), uids(cfind(true).findStudies(new Query().addFilter(Tags.PATIENT_ID, "P2"))));
    }

    @Test
    public void seriesLevelSearchMergesRowsPerStudy() throws Exception {
        Query query = new Query().addFilter(Tags.STUDY_DATE, "20240101").addField(Tags.MODALITY);
        // Series-level answers come one per series, and the plug-in must merge them into one study
        // per UID, so study 1.7.1 carries the modalities of both its series.
        List<Study> studies = cfind(false).findStudies(query).stream().collect(Collectors.toList());
        assertEquals(2, studies.size());
        Study ct = studies.stream().filter(study -> study.getUid().equals("1.7.1")).findFirst().get();
        assertEquals(Arrays.asList("CT", "SR"), Arrays.stream(ct.getAttribute(Tags.MODALITY).toString().split(", ")).sorted().collect(Collectors.toList()));
    }

    @Test
    public void searchKeepsOnlyTheAllowedPatients() throws Exception {
        // With no filter at all, the allowed-patients restriction alone cuts the result down to
        // P2's study.
        ExtraParameters restrictions = new ExtraParameters().setParameter(ExtraParameters.Parameter.RESTRICTIONS_PATIENTS, "P2");
        assertEquals(Arrays.asList("1.7.2"), uids(cfind(true).findStudies(new Query(), restrictions)));
    }

    @Test
    public void searchRefusesSeveralModalitiesUnlessSupported() throws Exception {
        try {
            // The Java string holds CT\MR, two values in DICOM's backslash-separated form, which a
            // plug-in without multiple-modality support refuses.
            cfind(true).findStudies(new Query().addFilter(Tags.MODALITY, "CT\\MR"));
            fail();
        } catch (QRPluginException e) {
            assertEquals("Pacs search do not supports multiple modalities.", e.getCause().getMessage());
        }
    }

    @Test
    public void findStudyWithSeriesAndImagesInNumberOrder() throws Exception {
        Study study = cfind(true).findStudy("1.7.1", Arrays.asList(Tags.PATIENT_ID, Tags.MODALITY, Tags.SOP_INSTANCE_UID)).get();
        assertEquals("P1", study.getAttribute(Tags.PATIENT_ID));
        assertEquals("SR", study.getSeries("1.7.1.2").getAttribute(Tags.MODALITY));
        String text = study.toString();
        assertTrue(text, text.indexOf("1.7.1.1.2 ") < text.indexOf("1.7.1.1.1 ") && text.indexOf("1.7.1.1.1 ") < text.indexOf("1.7.1.2 "));
        ExtraParameters restrictions = new ExtraParameters().setParameter(ExtraParameters.Parameter.RESTRICTIONS_PATIENTS, "P1");
        // A restriction that allows the study's own patient does not hide the study.
        assertTrue(cfind(true).findStudy("1.7.1", Collections.emptyList(), restrictions).isPresent());
    }

    @Test
    public void studyNotFoundAndBadConfig() throws Exception {
        // The second plug-in has port 0; the check accepts either message from either plug-in.
        for (CFind cfind : Arrays.asList(cfind(true), plugin(new CFind(), "remotePort", 0))) {
            try {
                cfind.findStudy("9.9", Collections.emptyList());
                fail();
            } catch (QRPluginException e) {
                assertTrue(e.getMessage(), e.getMessage().equals("Study not found") || e.getMessage().equals("Invalid parameter 'remotePort'"));
            }
        }
    }

    @Test
    public void imagePathAndStreamThroughTheCache() throws Exception {
        CMove cmove = plugin(new CMove(), "cacheDir", cacheDir.getPath());
        Path path = cmove.getImagePath("1.7.2", "1.7.2.1", "1.7.2.1.1");
        // The cache path is cacheDir/study/series/instance.dcm, made absolute.
        assertEquals(new File(cacheDir, "1.7.2/1.7.2.1/1.7.2.1.1.dcm").getAbsoluteFile().toPath(), path);
        ExtraParameters restrictions = new ExtraParameters().setParameter(ExtraParameters.Parameter.RESTRICTIONS_PATIENTS, "P2");
        // More than 132 bytes means more than a Part 10 file's preamble and its "DICM" prefix.
        try (InputStream in = cmove.getImageInputStream("1.7.2", "1.7.2.1", "1.7.2.1.1", restrictions)) {
            assertTrue(in.readAllBytes().length > 132);
        }
    }

    @Test
    public void storeSendsOneInstanceOrFails() throws Exception {
        File sent = image("c1", "1.7.3", "1.7.3.1", "1.7.3.1.1", "P3", "POE^ED", "US", "1");
        try (InputStream in = new FileInputStream(sent)) {
            plugin(new CStore(), "remotePort", pacsServer.port).store(in);
        }
        assertEquals(Arrays.asList("1.7.3"), uids(cfind(true).findStudies(new Query().addFilter(Tags.PATIENT_ID, "P3"))));
        try (InputStream in = new FileInputStream(sent)) {
            // Sending to the port from freePort instead of the server's port must fail with this
            // message.
            plugin(new CStore(), "remotePort", Dcmqrscp.freePort()).store(in);
            fail();
        } catch (QRPluginException e) {
            assertEquals("Failed to store", e.getMessage());
        }
    }
}
