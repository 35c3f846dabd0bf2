/*
 * Exposes the PACS lookups as HTTP endpoints that accept any HTTP method. Each endpoint binds its
 * request parameters and hands them to the injected Pacs, and whatever Pacs returns becomes the
 * response body. Only the study search does real work here: it builds a StudySearchForm from
 * optional parameters, splitting the modality list and turning dates into epoch milliseconds.
 * Exceptions thrown by Pacs are not caught, so they propagate out of the handlers.
 */
package com.ellerel.pacs.gateway;

import com.ellerel.pacs.gateway.sdk.Pacs;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PacsController {

    private static final Logger LOG = LoggerFactory.getLogger(PacsController.class);

    /**
     * Dates arrive as eight digits, e.g. "20240115". Each is parsed to local midnight in the JVM's
     * default time zone. A SimpleDateFormat is not thread-safe, so each request thread has its own.
     */
    private static final ThreadLocal<DateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMdd"));

    /**
     * Set only by the constructor, and shared by all request threads.
     */
    private Pacs pacs;

    @Autowired
    public PacsController(Pacs pacs) {
        this.pacs = pacs;
    }

    /**
     * Every parameter is optional, so the text fields are passed to the form as null when absent.
     * Modalities, dates and count are only set when given, so the form keeps its own defaults for
     * them.
     */
    @RequestMapping("/study/search")
    private Collection<SearchResult> getSearchResults(@RequestParam(value = "studyId", required = false) String studyId,
                                                      @RequestParam(value = "patientId", required = false) String patientId,
                                                      @RequestParam(value = "patientName", required = false) String patientName,
                                                      @RequestParam(value = "accessionNumber", required = false) String accessionNumber,
                                                      @RequestParam(value = "studyDescription", required = false) String studyDescription,
                                                      @RequestParam(value = "modalities", required = false) String modalities,
                                                      @RequestParam(value = "dateFrom", required = false) String dateFrom,
                                                      @RequestParam(value = "dateTo", required = false) String dateTo,
                                                      @RequestParam(value = "referringPhysicianName", required = false) String referringPhysicianName,
                                                      @RequestParam(value = "readingPhysicianName", required = false) String readingPhysicianName,
                                                      @RequestParam(value = "count", required = false) Integer count,
                                                      @RequestParam(value = "exactPatientId", required = false, defaultValue = "false") boolean exactPatientId)
            throws ParseException {
        StudySearchForm searchForm = new StudySearchForm();
        searchForm.setStudyId(studyId);
        searchForm.setPatientId(patientId);
        searchForm.setPatientName(patientName);
        searchForm.setAccessionNo(accessionNumber);
        searchForm.setStudyDescription(studyDescription);
        // The regex also drops spaces around each comma: "CT, MR ,US" gives ["CT", "MR", "US"].
        // Spaces before the first item or after the last are kept, so " CT,MR" gives " CT". The
        // resulting list is fixed-size.
        if (modalities != null && !modalities.isEmpty()) {
            searchForm.setModalities(Arrays.asList(modalities.split("\\s*,\\s*")));
        }
        // The format is lenient, so "20241315" rolls month 13 over to 15 January of the next year
        // rather than failing. Trailing text after eight digits is ignored. Only text that cannot
        // be parsed from its start throws; it is logged and the lower bound is left unset, so the
        // search still runs without it and the declared ParseException is never thrown from here.
        if (dateFrom != null && !dateFrom.isEmpty()) {
            try {
                searchForm.setStudyDateFrom(dateFormat.get().parse(dateFrom).getTime());
            } catch (ParseException e) {
                LOG.error(e.getMessage());
            }
        }
        // The upper bound is midnight at the start of the given day, not its end. Parsing
        // "20240115" yields 00:00 on that date.
        if (dateTo != null && !dateTo.isEmpty()) {
            try {
                searchForm.setStudyDateTo(dateFormat.get().parse(dateTo).getTime());
            } catch (ParseException e) {
                LOG.error(e.getMessage());
            }
        }
        searchForm.setReferringPhysicianName(referringPhysicianName);
        if (count != null) {
            searchForm.setRowCount(count);
        }
        // Defaults to false when the parameter is absent.
        searchForm.setExactPatientId(exactPatientId);
        searchForm.setReadingPhysicianName(readingPhysicianName);

        return pacs.getSearchResults(searchForm);
    }

    @RequestMapping("/study/counts")
    private Object getStudyCounts() {
        return pacs.getStudyCounts();
    }

    /**
     * instancePkUid is required, so Spring rejects a request without it with a 400 before this
     * method runs.
     */
    @RequestMapping("/instance/metadata")
    private Object getInstanceMetadata(@RequestParam("instancePkUid") String instancePkUid,
                                       @RequestParam(value = "includePatient", defaultValue = "false") boolean includePatient,
                                       @RequestParam(value = "fromCache", defaultValue = "false") boolean fromCache) {
        return pacs.getInstanceMetadata(instancePkUid, includePatient, fromCache);
    }

    @RequestMapping("/series/metadata")
    private Object getSeriesMetadata(@RequestParam("seriesPkUid") String seriesPkUid,
                                     @RequestParam(value = "fromCache", defaultValue = "false") boolean fromCache) {
        return pacs.getSeriesMetadata(seriesPkUid, fromCache);
    }

    /**
     * type defaults to 1 and is passed on as given.
     */
    @RequestMapping("/study/metadata")
    private Object getStudyMetadata(@RequestParam(value = "uid", required = true) String uid,
                                    @RequestParam(value = "disableFilter", defaultValue = "false") boolean disableFilter,
                                    @RequestParam(value = "fromCache", defaultValue = "false") boolean fromCache,
                                    @RequestParam(value = "type", defaultValue = "1") int type) {
        // The wall-clock time spent in the Pacs call is logged at info level. If the call throws,
        // no time is logged.
        long start = System.currentTimeMillis();
        Object result = pacs.getStudyMetadata(uid, disableFilter, fromCache, type);
        LOG.info("Study metadata controller service call duration {} ms", System.currentTimeMillis() - start);
        return result;
    }

    @RequestMapping("/instance/study/pk")
    private Object getStudyPkUidByFileRefPkInstanceUid(
            @RequestParam("instanceUidFileRefPK") String instanceUidFileRefPK) {
        return pacs.getStudyPkUidByFileRefPkInstanceUid(instanceUidFileRefPK);
    }

    @RequestMapping("/instance/pk")
    private Object getFileRefPkInstanceUidByInstanceUid(@RequestParam("instanceUid") String instanceUid) {
        return pacs.getFileRefPkInstanceUidByInstanceUid(instanceUid);
    }

    @RequestMapping("/instance/iuid")
    private Object getInstanceUidByFileRefPkInstanceUid(
            @RequestParam("fileRefPkInstanceUid") String fileRefPkInstanceUid) {
        return pacs.getInstanceUidByFileRefPkInstanceUid(fileRefPkInstanceUid);
    }

    @RequestMapping("/series/pk")
    private Object getSeriesPkUidBySeriesUid(@RequestParam("seriesUid") String seriesUid) {
        return pacs.getSeriesPkUidBySeriesUid(seriesUid);
    }

    @RequestMapping("/study/series/pks")
    private Object getSeriesPksUidsByStudyPkUid(@RequestParam("studyPkUid") String studyPkUid) {
        return pacs.getSeriesPksUidsByStudyPkUid(studyPkUid);
    }

    /**
     * Answers "ok" only once Pacs.fetchStudy has returned; a failure propagates instead.
     */
    @RequestMapping("/study/fetch")
    private String fetchStudy(@RequestParam("uid") String uid) {
        pacs.fetchStudy(uid);
        return "ok";
    }

}
