/*
 * Starts the gateway three times, each on its own free port, and drives its REST endpoints over
 * HTTP. One context has a single file-system PACS. Another has two file-system PACS, the second
 * folder repeating one instance of the first. The third is configured from a YAML file with a
 * dcm4chee2 and a Conquest backend. The tests read the JSON answers and check filters, counts,
 * metadata, lookups, how answers from several PACS are joined, and the shape of error bodies.
 */
package com.ellerel.pacs.gateway;

import static com.ellerel.pacs.gateway.test.DicomFiles.CT_IMAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellerel.pacs.gateway.test.DicomFiles;
import com.ellerel.pacs.gateway.test.H2Databases;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;

/**
 * The application started as "java -jar" starts it, on a random port, with filesystem backends
 * over DICOM files that the test writes, and with dcm4chee2 and Conquest backends over the
 * stubs/db schemas in H2.
 */
public class GatewayTest {

    /**
     * Static and a class rule, so the folders last across all tests; the contexts started in
     * start() read them until stop().
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ConfigurableApplicationContext onePacs;
    private static ConfigurableApplicationContext twoPacs;
    private static ConfigurableApplicationContext twoDatabases;
    /**
     * TestRestTemplate returns error responses instead of throwing, which lets the tests check 4xx
     * and 5xx bodies.
     */
    private static final TestRestTemplate http = new TestRestTemplate();
    private static final ObjectMapper json = new ObjectMapper();

    @BeforeClass
    public static void start() throws Exception {
        File first = tmp.newFolder("first");
        File second = tmp.newFolder("second");
        // The first folder holds study 1.1, with two instances in one series, and study 1.2, with
        // one. The second folder repeats a1 with the same study, series and instance UIDs.
        image(new File(first, "a1.dcm"), "1.1", "1.1.1", "1.1.1.1", "P1", "DOE^JOHN", "20240115");
        image(new File(first, "a2.dcm"), "1.1", "1.1.1", "1.1.1.2", "P1", "DOE^JOHN", "20240115");
        image(new File(first, "b1.dcm"), "1.2", "1.2.1", "1.2.1.1", "P2", "ROE^JANE", "20230601");
        image(new File(second, "a1.dcm"), "1.1", "1.1.1", "1.1.1.1", "P1", "DOE^JOHN", "20240115");
        // Depth 0 keeps each file-system backend to the top of its folder.
        onePacs = start("--gateway.pacs[0].type=filesystem", "--gateway.pacs[0].dir=" + first, "--gateway.pacs[0].depth=0");
        twoPacs = start("--gateway.pacs[0].type=filesystem", "--gateway.pacs[0].dir=" + first, "--gateway.pacs[0].depth=0",
                "--gateway.pacs[1].type=filesystem", "--gateway.pacs[1].dir=" + second, "--gateway.pacs[1].depth=0");
        File yml = tmp.newFile("gateway.yml");
        // Each H2Databases.load result is used as the databaseHost, with databaseName left empty.
        // Each YAML flow map becomes one list entry.
        Files.write(yml.toPath(), Arrays.asList("gateway:", "  pacs:",
                "    - {type: dcm4chee2, databaseType: h2, databaseName: '', databaseUser: sa, databasePassword: '', logSql: false,",
                "       databaseHost: '" + H2Databases.load("gateway_dcm4chee2", "../stubs/db/dcm4chee2/schema.sql") + "'}",
                "    - {type: conquest, databaseType: h2, iniDirPath: ../stubs/db/conquest/, databaseName: '', databaseUser: sa,",
                "       databasePassword: '', databaseEncoding: '', logSql: false,",
                "       databaseHost: '" + H2Databases.load("gateway_conquest", "../stubs/db/conquest/schema.sql") + "'}"));
        // With spring.config.location pointing at the file, the PACS list comes from the YAML
        // instead of from command-line keys.
        twoDatabases = start("--spring.config.location=file:" + yml);
    }

    @AfterClass
    public static void stop() {
        onePacs.close();
        twoPacs.close();
        twoDatabases.close();
    }

    private static ConfigurableApplicationContext start(String... args) {
        // The port option goes first, then the caller's arguments. Port 0 makes the server pick a
        // free port, which get() reads back from local.server.port.
        String[] all = new String[args.length + 1];
        all[0] = "--server.port=0";
        System.arraycopy(args, 0, all, 1, args.length);
        return SpringApplication.run(Application.class, all);
    }

    private static void image(File file, String study, String series, String sop, String patientId, String patientName,
                              String date) throws Exception {
        DicomFiles.write(file, "SOPClassUID", CT_IMAGE, "SOPInstanceUID", sop, "StudyInstanceUID", study,
                "SeriesInstanceUID", series, "PatientID", patientId, "PatientName", patientName, "StudyDate", date,
                "Modality", "CT", "SeriesDescription", "Head");
    }

    private static ResponseEntity<String> get(ConfigurableApplicationContext app, String path) {
        return http.getForEntity("http://localhost:" + app.getEnvironment().getProperty("local.server.port") + path, String.class);
    }

    private static JsonNode getJson(ConfigurableApplicationContext app, String path) throws Exception {
        ResponseEntity<String> response = get(app, path);
        // The body is the assertion message, so a non-200 answer shows the error the gateway sent.
        assertEquals(response.getBody(), 200, response.getStatusCodeValue());
        return json.readTree(response.getBody());
    }

    @Test
    public void studySearch() throws Exception {
        // Both studies are CT, so the date filter decides: 1.2 is dated 20230601, before dateFrom,
        // which leaves 1.1. The modality list has an encoded space after the comma.
        JsonNode rows = getJson(onePacs, "/study/search?patientName=DOE&dateFrom=20240101&modalities=CT,%20MR");
        assertEquals(1, rows.size());
        assertEquals("1.1", rows.get(0).get("uid").asText());
        assertEquals(1, getJson(onePacs, "/study/search?count=1").size());
    }

    @Test
    public void concurrentSearchesParseTheirOwnDates() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<Future<JsonNode>> rows = new ArrayList<>();
        // 400 requests on 8 threads alternate between a 2024 range, matching only 1.1, and a 2023
        // range, matching only 1.2. A request that gets the other range's study shows up as a
        // wrong uid at its index.
        for (int i = 0; i < 400; i++) {
            String dates = i % 2 == 0 ? "dateFrom=20240101&dateTo=20241231" : "dateFrom=20230101&dateTo=20231231";
            rows.add(threads.submit(() -> getJson(onePacs, "/study/search?" + dates)));
        }
        for (int i = 0; i < rows.size(); i++) {
            // Futures are read in submission order, so index i still tells which range that
            // request sent.
            assertEquals(i % 2 == 0 ? "1.1" : "1.2", rows.get(i).get().get(0).get("uid").asText());
        }
        threads.shutdown();
    }

    @Test
    public void studyCounts() throws Exception {
        assertEquals(3, getJson(onePacs, "/study/counts").get("any").asInt());
    }

    @Test
    public void instanceMetadata() throws Exception {
        JsonNode instance = getJson(onePacs, "/instance/metadata?instancePkUid=1.2.1.1");
        assertEquals(CT_IMAGE, instance.get("sopClass").asText());
        assertTrue(instance.get("path").asText().endsWith("b1.dcm"));
    }

    @Test
    public void seriesMetadata() throws Exception {
        assertEquals(2, getJson(onePacs, "/series/metadata?seriesPkUid=1.1.1").get("count").asInt());
    }

    @Test
    public void studyMetadata() throws Exception {
        JsonNode study = getJson(onePacs, "/study/metadata?uid=1.1&type=1");
        assertEquals("1.1.1", study.get("series").get(0).get("id").asText());
    }

    @Test
    public void idLookups() {
        // With one file-system PACS these answers are plain text or, for the series list, a JSON
        // array.
        assertEquals("1.1", get(onePacs, "/instance/study/pk?instanceUidFileRefPK=1.1.1.1").getBody());
        assertEquals("1.1.1.1", get(onePacs, "/instance/pk?instanceUid=1.1.1.1").getBody());
        assertEquals("1.1.1.1", get(onePacs, "/instance/iuid?fileRefPkInstanceUid=1.1.1.1").getBody());
        assertEquals("1.1.1", get(onePacs, "/series/pk?seriesUid=1.1.1").getBody());
        assertEquals("[\"1.1.1\"]", get(onePacs, "/study/series/pks?studyPkUid=1.1").getBody());
    }

    @Test
    public void studyFetchIsABackendErrorForTheFilesystem() throws Exception {
        ResponseEntity<String> response = get(onePacs, "/study/fetch?uid=1.1");
        // The file-system backend has no fetch, and the answer is a 500 whose detail is "Not
        // implemented.".
        assertEquals(500, response.getStatusCodeValue());
        assertEquals("Not implemented.", json.readTree(response.getBody()).get("detail").asText());
    }

    @Test
    public void severalPacsJoinSearchesAndGiveOneAnswerToLookups() throws Exception {
        // Rows are joined without merging: the first folder gives 1.1 and 1.2, and the second
        // gives 1.1 again, so 3 rows. Counts add the same way: 3 files plus 1 gives 4.
        assertEquals(3, getJson(twoPacs, "/study/search").size());
        assertEquals(4, getJson(twoPacs, "/study/counts").get("any").asInt());
        // Study 1.1 is held by both folders, yet metadata and lookups come back as one answer.
        assertEquals("1.1", getJson(twoPacs, "/study/metadata?uid=1.1").get("uid").asText());
        assertEquals("1.1.1", getJson(twoPacs, "/series/pk?seriesUid=1.1.1").asText());
        JsonNode error = json.readTree(get(twoPacs, "/instance/metadata?instancePkUid=9.9").getBody());
        assertEquals("User Error", error.get("title").asText());
        assertEquals("Instance with UID 9.9 does not exist", error.get("detail").asText());
    }

    @Test
    public void severalPacsAnswerALookupFromThePacsThatHoldsTheUid() throws Exception {
        // the first study is held by Conquest alone, the second by dcm4chee2 alone
        for (String[] study : new String[][] {{"1.2.8.1", "1.2.8.1.1"}, {"1.2.2.1", "1.2.2.1.1"}}) {
            assertEquals(study[0], getJson(twoDatabases, "/study/metadata?uid=" + study[0]).get("uid").asText());
            // The instance UID is the series UID with .1 added. These lookups answer JSON objects
            // with named fields such as studyUid and uids.
            assertEquals(study[0], getJson(twoDatabases, "/instance/study/pk?instanceUidFileRefPK=" + study[1] + ".1")
                    .get("studyUid").asText());
            assertEquals(study[1], getJson(twoDatabases, "/study/series/pks?studyPkUid=" + study[0]).get("uids").get(0).asText());
        }
        ResponseEntity<String> unknown = get(twoDatabases, "/study/metadata?uid=9.9");
        // When neither database holds the study, the answer is a 500 whose detail is worded unlike
        // the file-system backend's message.
        assertEquals(500, unknown.getStatusCodeValue());
        assertEquals("Study with uid <9.9> does not exist.", json.readTree(unknown.getBody()).get("detail").asText());
    }

    @Test
    public void errorsComeAsTitleAndDetail() throws Exception {
        ResponseEntity<String> missing = get(onePacs, "/instance/metadata");
        // A missing required parameter is a 400, with the same title-and-detail body.
        assertEquals(400, missing.getStatusCodeValue());
        assertEquals("Required String parameter 'instancePkUid' is not present", json.readTree(missing.getBody()).get("detail").asText());

        ResponseEntity<String> unknown = get(onePacs, "/instance/metadata?instancePkUid=9.9");
        assertEquals(500, unknown.getStatusCodeValue());
        JsonNode error = json.readTree(unknown.getBody());
        assertEquals("User Error", error.get("title").asText());
        assertEquals("Instance with UID 9.9 does not exist", error.get("detail").asText());

        ResponseEntity<String> unmapped = get(onePacs, "/no/such/path");
        // Unmapped paths get the same body shape, with Not Found as the title.
        assertEquals(404, unmapped.getStatusCodeValue());
        assertEquals("Not Found", json.readTree(unmapped.getBody()).get("title").asText());
    }

    @Test
    public void unsupportedTypeOrMissingKeyStopsTheStart() {
        // An unknown type, and a file-system entry without depth, must each stop the start.
        for (String[] args : new String[][] {
                {"--gateway.pacs[0].type=dcm4chee3"},
                {"--gateway.pacs[0].type=filesystem", "--gateway.pacs[0].dir=" + tmp.getRoot()}}) {
            try {
                start(args).close();
                fail();
            } catch (Exception e) {
                Throwable cause = e;
                // Walks the cause chain to the exception whose class is named
                // PacsFactoryException, or to the deepest cause when there is none. Either of the
                // two messages is accepted for either case.
                while (cause.getCause() != null && !cause.getClass().getSimpleName().equals("PacsFactoryException")) {
                    cause = cause.getCause();
                }
                String message = cause.getMessage();
                assertTrue(message, message.contains("Specified PACS(\"dcm4chee3\") type is not supported")
                        || message.contains("Required key 'depth' not found"));
            }
        }
    }
}
