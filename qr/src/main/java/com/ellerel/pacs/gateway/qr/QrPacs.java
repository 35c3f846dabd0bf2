/*
 * Serves the gateway's Pacs contract over DICOM query/retrieve, plus a local file cache laid out
 * as cacheDir/studyUID/seriesUID/instanceUID.dcm. Each live lookup builds a QrRequest from
 * qrService at a query level, adds match filters and return fields, then maps the streamed
 * DicomObject rows to the SDK search, study, series and instance types. Cache lookups skip the
 * network and read the directory tree, setting a file path only for files that exist inside
 * cacheDir. Series and instance IDs are handed out as star-joined compound strings
 * ("instance*series*study", "series*study"), which the public lookups split back into UIDs.
 * getStudyMetadata may first retrieve a whole study through fetchStudy when fetching is enabled
 * and the study has no cache directory yet.
 */
package com.ellerel.pacs.gateway.qr;

import com.ellerel.pacs.gateway.qr.dicom.DicomObject;
import com.ellerel.pacs.gateway.qr.dicom.DicomTag;
import com.ellerel.pacs.gateway.qr.service.QrRequest;
import com.ellerel.pacs.gateway.qr.service.QrServer;
import com.ellerel.pacs.gateway.qr.service.QrService;
import com.ellerel.pacs.gateway.sdk.Pacs;
import com.ellerel.pacs.gateway.sdk.PacsGatewayException;
import com.ellerel.pacs.gateway.sdk.annotations.ConfigValue;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.types.Patient;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadata;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;
import com.ellerel.pacs.gateway.sdk.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dcm4che2.tool.dcmqr.DcmQR;

public class QrPacs implements Pacs {

    /**
     * Built from the remote host, port and AE titles; every query and retrieve in this class goes
     * through it.
     */
    private final QrService qrService;
    /**
     * Root of the on-disk cache; every path this class returns is resolved under it and checked
     * with isWithinCacheDir.
     */
    private final File cacheDir;
    /**
     * When false, getSearchResults rejects a form that names more than one modality.
     */
    private final boolean multipleModalitySearch;
    /**
     * Gates both the automatic retrieve in getStudyMetadata and any call to fetchStudy.
     */
    private final boolean performFetching;

    // Lock used to store currently downloaded studies
    private final List<String> downloadLock = Collections.synchronizedList(new ArrayList<>());

    /**
     * The two Boolean settings are unboxed into primitive fields, so they must not be null or
     * construction throws NullPointerException; the local settings may be null.
     */
    public QrPacs(
            @ConfigValue("localHost") String localHost,
            @ConfigValue("localPort") Integer localPort,
            @ConfigValue("localAET") String localAET,
            @ConfigValue("remoteHost") String remoteHost,
            @ConfigValue("remotePort") Integer remotePort,
            @ConfigValue("remoteAET") String remoteAET,
            @ConfigValue("cacheDir") String cacheDir,
            @ConfigValue("multipleModalitySearch") Boolean multipleModalitySearch,
            @ConfigValue("performFetching") Boolean performFetching) {
        this.qrService = new QrService(remoteHost, remotePort, localAET, remoteAET);
        this.multipleModalitySearch = multipleModalitySearch;
        this.performFetching = performFetching;

        this.cacheDir = new File(cacheDir);

        // The local QrServer is only started when all three local settings are present and the
        // cache directory already exists; otherwise no listener is started and the instance still
        // answers queries.
        if (localHost != null && localPort != null && localAET != null && this.cacheDir.exists()) {
            new QrServer(localHost, localPort, localAET, cacheDir).start();
        }
    }

    /**
     * Runs one study-level query built from the search form and maps each returned row to a
     * SearchResult.
     */
    public Collection<SearchResult> getSearchResults(StudySearchForm searchForm) {
        if (!multipleModalitySearch && searchForm.getModalities() != null && searchForm.getModalities().size() > 1)
            throw new QrPacsException("Please select only one modality");

        QrRequest request = qrService.createRequest(DcmQR.QueryRetrieveLevel.STUDY);

        request.addFilter(DicomTag.STUDY_ID, searchForm.getStudyId());
        request.addFilter(DicomTag.PATIENT_ID, searchForm.getPatientId());
        request.addFilter(DicomTag.PATIENT_NAME, searchForm.getPatientName());
        request.addFilter(DicomTag.ACCESSION_NUMBER, searchForm.getAccessionNo());
        request.addFilter(DicomTag.STUDY_DESCRIPTION, searchForm.getStudyDescription());

        if (searchForm.getModalities() != null) {
            // Several modalities are joined with the DICOM multi-value separator, so ["CT","MR"]
            // becomes "CT\MR"; without modalities the tag is only requested as a return field, so
            // results still carry it.
            request.addFilter(DicomTag.MODALITIES_IN_STUDY, searchForm.getModalities().stream().collect(Collectors.joining("\\")), true);
        } else {
            request.addField(DicomTag.MODALITIES_IN_STUDY);
        }

        request.addFilter(DicomTag.REFERRING_PHYSICIAN_NAME, searchForm.getReferringPhysicianName());

        // Builds a DICOM date range "from-to"; a missing end is filled with a fixed bound, so a
        // from date alone gives "<from>-20380119" and a to date alone gives "19011213-<to>". With
        // neither date the string stays empty and no date filter is sent.
        String dateArg = "";
        if (searchForm.getStudyDateFrom() != null) {
            dateArg += "" + Constants.PACS_DB_DATE_FORMAT.format(new Date(searchForm.getStudyDateFrom()));
        } else if (searchForm.getStudyDateTo() != null) {
            dateArg += "19011213";
        }
        if (searchForm.getStudyDateTo() != null) {
            dateArg += "-" + Constants.PACS_DB_DATE_FORMAT.format(new Date(searchForm.getStudyDateTo()));
        } else if (searchForm.getStudyDateFrom() != null) {
            dateArg += "-20380119";
        }
        if (dateArg.length() > 0) {
            request.addFilter(DicomTag.STUDY_DATE, dateArg, true);
        }

        // Fields not queried are passed as null; modalities are re-joined with a backslash and
        // become an empty string when the row has none; patient and referring physician names go
        // through normalizeNameString.
        return request.fetch().map(dicom -> new SearchResult(
                dicom.getString(DicomTag.STUDY_INSTANCE_UID),
                dicom.getString(DicomTag.STUDY_ID),
                dicom.getString(DicomTag.PATIENT_ID),
                normalizeNameString(dicom.getString(DicomTag.PATIENT_NAME)),
                null,
                null,
                Optional.ofNullable(dicom.getStrings(DicomTag.MODALITIES_IN_STUDY)).map(Arrays::stream).orElseGet(Stream::empty).collect(Collectors.joining("\\")),
                dicom.getString(DicomTag.STUDY_DESCRIPTION),
                dicom.getDate(DicomTag.STUDY_DATE),
                dicom.getTime(DicomTag.STUDY_TIME),
                2,
                null,
                null,
                dicom.getString(DicomTag.ACCESSION_NUMBER),
                normalizeNameString(dicom.getString(DicomTag.REFERRING_PHYSICIAN_NAME)),
                null,
                null,
                null
        )).collect(Collectors.toList());
    }

    /**
     * Issues no query; always reports zero for all six counts.
     */
    public StudyCountResult getStudyCounts() {
        return new StudyCountResult(0, 0, 0, 0, 0, 0);
    }

    /**
     * Splits a compound ID of up to three star-separated parts: "I*S*T" gives instance I, series S
     * and study T; "I*S" leaves the study null; a plain "I" leaves both series and study null.
     */
    @Override
    public InstanceMetadata getInstanceMetadata(String instancePkUid, Boolean includePatient, Boolean fromCache) {
        int pos = instancePkUid.indexOf('*');
        String seriesPkUid = null;
        String studyUID = null;

        if (pos != -1) {
            seriesPkUid = instancePkUid.substring(pos + 1);
            instancePkUid = instancePkUid.substring(0, pos);
            pos = seriesPkUid.indexOf('*');
            if (pos != -1) {
                studyUID = seriesPkUid.substring(pos + 1);
                seriesPkUid = seriesPkUid.substring(0, pos);
            }
        }

        return getInstanceMetadata(studyUID, seriesPkUid, instancePkUid, includePatient, fromCache);
    }

    /**
     * A cache request returns the plain instance UID as the ID. Otherwise an image-level query
     * matches on whichever UIDs are known, only the first returned row is used, and an empty
     * result throws.
     */
    private InstanceMetadata getInstanceMetadata(String studyUID, String seriesUID, String instanceUID, Boolean includePatient, Boolean fromCache) {
        if (fromCache) {
            return getInstanceMetadataCache(studyUID, seriesUID, instanceUID, false);
        }

        QrRequest request = qrService.createRequest(DcmQR.QueryRetrieveLevel.IMAGE);
        if (studyUID != null) {
            request.addFilter(DicomTag.STUDY_INSTANCE_UID, studyUID, true);
        }
        if (seriesUID != null) {
            request.addFilter(DicomTag.SERIES_INSTANCE_UID, seriesUID, true);
        }
        request.addFilter(DicomTag.SOP_INSTANCE_UID, instanceUID, true);

        request.addField(DicomTag.TRANSFER_SYNTAX_UID);
        request.addField(DicomTag.SERIES_INSTANCE_UID);
        request.addField(DicomTag.STUDY_INSTANCE_UID);
        request.addField(DicomTag.NUMBER_OF_FRAMES);
        request.addField(DicomTag.BITS_ALLOCATED);

        // Patient tags are requested only when they will be read, and the result object is then
        // the WithPatient subtype so the cast further down holds.
        if (includePatient) {
            request.addField(DicomTag.PATIENT_NAME);
            request.addField(DicomTag.PATIENT_ID);
        }

        return request.fetch().map(dicom -> {
            InstanceMetadata metadata = includePatient ? new InstanceMetadataWithPatient() : new InstanceMetadata();
            metadata.setId(dicom.getString(DicomTag.SOP_INSTANCE_UID));
            metadata.setSopClass(dicom.getString(DicomTag.SOP_CLASS_UID));
            metadata.setPath(getStudyInstancePath(dicom));
            metadata.setTransferSyntax(dicom.getString(DicomTag.TRANSFER_SYNTAX_UID));
            metadata.setBitsStored(dicom.getString(DicomTag.BITS_ALLOCATED));
            metadata.setNumFrames(dicom.getString(DicomTag.NUMBER_OF_FRAMES));

            if (includePatient) {
                Patient patient = new Patient();
                patient.setId(dicom.getString(DicomTag.PATIENT_ID));
                // The raw name, with its '^' separators kept, goes into both first and full name;
                // the last name is left empty.
                patient.setFirstName(dicom.getString(DicomTag.PATIENT_NAME));
                patient.setLastName("");
                patient.setFullName(dicom.getString(DicomTag.PATIENT_NAME));
                ((InstanceMetadataWithPatient) metadata).setPatient(patient);
            }

            return metadata;
        }).findFirst().orElseThrow(
                () -> new QrPacsException("Instance with UID " + instanceUID + " does not exist"));
    }

    /**
     * Variant used when listing a cached series, so each instance gets the compound
     * "instance*series*study" ID that getInstanceMetadata can split again.
     */
    private InstanceMetadata getInstanceMetadataCache(String studyUID, String seriesUID, String instanceUID) {
        return getInstanceMetadataCache(studyUID, seriesUID, instanceUID, true);
    }

    private InstanceMetadata getInstanceMetadataCache(String studyUID, String seriesUID, String instanceUID, boolean compoundUID) {
        final InstanceMetadata result = new InstanceMetadata();
        result.setId(compoundUID ? instanceUID + '*' + seriesUID + '*' + studyUID : instanceUID);
        if (studyUID != null && seriesUID != null && instanceUID != null) {
            final File cache = new File(new File(new File(cacheDir, studyUID), seriesUID), instanceUID + ".dcm");
            if (isWithinCacheDir(cache) && cache.exists()) {
                result.setPath(cache.getAbsolutePath());
            }
        }
        return result;
    }

    /**
     * Splits "series*study" at the first star; an ID without a star is treated as a bare series
     * UID with no study filter.
     */
    @Override
    public SeriesMetadata getSeriesMetadata(String seriesPkUid, Boolean fromCache) {
        final int pos = seriesPkUid.indexOf('*');
        return pos != -1 ?
                getSeriesMetadata(seriesPkUid.substring(pos + 1), seriesPkUid.substring(0, pos), fromCache) :
                getSeriesMetadata(null, seriesPkUid, fromCache);
    }

    /**
     * The series-level fields and the patient come from an arbitrary row of the result, so they
     * assume every row of the series carries the same values; no rows throws.
     */
    private SeriesMetadata getSeriesMetadata(String studyUID, String seriesUID, Boolean fromCache) {
        if (fromCache) {
            return getSeriesMetadataCache(studyUID, seriesUID);
        }

        SeriesMetadataWithPatient metadata = new SeriesMetadataWithPatient();

        QrRequest request = qrService.createRequest(DcmQR.QueryRetrieveLevel.IMAGE);

        if (studyUID != null) {
            request.addFilter(DicomTag.STUDY_INSTANCE_UID, studyUID, true);
        }
        request.addFilter(DicomTag.SERIES_INSTANCE_UID, seriesUID, true);

        request.addField(DicomTag.TRANSFER_SYNTAX_UID);
        request.addField(DicomTag.SERIES_DESCRIPTION);
        request.addField(DicomTag.STUDY_INSTANCE_UID);
        request.addField(DicomTag.NUMBER_OF_FRAMES);
        request.addField(DicomTag.BITS_ALLOCATED);

        request.addField(DicomTag.PATIENT_NAME);
        request.addField(DicomTag.PATIENT_ID);
        request.addField(DicomTag.MODALITY);

        final List<InstanceMetadata> instances = new ArrayList<>();
        final Collection<DicomObject> qrResults = request.fetch().collect(Collectors.toList());

        final DicomObject initialDicom = qrResults.stream().findAny().orElseThrow(
                () -> new QrPacsException("Series with UID " + seriesUID + " does not exist"));

        // The series ID is rebuilt from the row as "series*study", and each instance ID below
        // appends it, giving the three-part form that getInstanceMetadata parses.
        metadata.setId(initialDicom.getString(DicomTag.SERIES_INSTANCE_UID) + '*' + initialDicom.getString(DicomTag.STUDY_INSTANCE_UID));
        metadata.setModality(initialDicom.getString(DicomTag.MODALITY));
        metadata.setDescription(initialDicom.getString(DicomTag.SERIES_DESCRIPTION));

        final Patient patient = new Patient();
        patient.setId(initialDicom.getString(DicomTag.PATIENT_ID));
        patient.setFirstName(normalizeNameString(initialDicom.getString(DicomTag.PATIENT_NAME)));
        patient.setLastName("");
        patient.setFullName(normalizeNameString(initialDicom.getString(DicomTag.PATIENT_NAME)));
        metadata.setPatient(patient);

        for (DicomObject dicom : qrResults) {
            final InstanceMetadata instance = new InstanceMetadata();
            instance.setId(dicom.getString(DicomTag.SOP_INSTANCE_UID) + '*' + metadata.getId());
            instance.setSopClass(dicom.getString(DicomTag.SOP_CLASS_UID));
            instance.setPath(getStudyInstancePath(dicom));
            instance.setTransferSyntax(dicom.getString(DicomTag.TRANSFER_SYNTAX_UID));
            instance.setBitsStored(dicom.getString(DicomTag.BITS_ALLOCATED));
            instance.setNumFrames(dicom.getString(DicomTag.NUMBER_OF_FRAMES));

            instances.add(instance);
        }

        metadata.setInstances(instances);
        metadata.setCount(instances.size());

        return metadata;
    }

    /**
     * Counts and instances are set only when both UIDs are known. With a null study UID the ID
     * still gets string concatenation, for example "S*null".
     */
    private SeriesMetadata getSeriesMetadataCache(String studyUID, String seriesUID) {
        final SeriesMetadata result = new SeriesMetadata();
        result.setId(seriesUID + '*' + studyUID);
        if (studyUID != null && seriesUID != null) {
            final File cache = new File(new File(cacheDir, studyUID), seriesUID);
            final List<InstanceMetadata> instances = new ArrayList<>();
            if (isWithinCacheDir(cache) && cache.exists()) {
                // Only files ending in ".dcm" are listed, and the 4-character extension is
                // stripped to recover the instance UID. File.list gives no guaranteed order, so
                // instance order may differ between calls.
                final String[] instanceFiles = cache.list((dir, name) -> name.endsWith(".dcm"));
                assert instanceFiles != null;
                Arrays.stream(instanceFiles)
                      .map(filename -> filename.substring(0, filename.length() - 4))
                      .map(instanceUID -> getInstanceMetadataCache(studyUID, seriesUID, instanceUID))
                      .forEach(instances::add);
            }
            result.setInstances(instances);
            result.setCount(instances.size());
        }
        return result;
    }

    /**
     * Orders rows by series number, then instance number, then acquisition number; each key is
     * only consulted when all earlier ones are equal.
     */
    private static int compareDicom(DicomObject dicomA, DicomObject dicomB) {
        int comparison = Integer.compare(dicomA.getInt(DicomTag.SERIES_NUMBER), dicomB.getInt(DicomTag.SERIES_NUMBER));
        if (comparison == 0) {
            comparison = Integer.compare(dicomA.getInt(DicomTag.INSTANCE_NUMBER), dicomB.getInt(DicomTag.INSTANCE_NUMBER));
        }
        return comparison != 0 ? comparison : Integer.compare(dicomA.getInt(DicomTag.ACQUISITION_NUMBER), dicomB.getInt(DicomTag.ACQUISITION_NUMBER));
    }

    @Override
    public StudyMetadata getStudyMetadata(String uid, Boolean disableFilter, Boolean fromCache, int type) {
        if (fromCache) {
            return getStudyMetadataCache(uid);
        }

        // The retrieve runs synchronously before the query, so a fresh study's instances can
        // already resolve to cache paths below. An existing study directory suppresses it even if
        // the directory is incomplete.
        if (performFetching && !new File(cacheDir, uid).exists()) {
            fetchStudy(uid);
        }

        StudyMetadataWithPatient metadata = new StudyMetadataWithPatient();

        QrRequest request = qrService.createRequest(DcmQR.QueryRetrieveLevel.IMAGE);
        request.addFilter(DicomTag.STUDY_INSTANCE_UID, uid, true);

        request.addField(DicomTag.SERIES_INSTANCE_UID);
        request.addField(DicomTag.TRANSFER_SYNTAX_UID);
        request.addField(DicomTag.ACQUISITION_NUMBER);
        request.addField(DicomTag.SERIES_DESCRIPTION);
        request.addField(DicomTag.NUMBER_OF_FRAMES);
        request.addField(DicomTag.INSTANCE_NUMBER);
        request.addField(DicomTag.BITS_ALLOCATED);
        request.addField(DicomTag.SERIES_NUMBER);
        request.addField(DicomTag.PATIENT_NAME);
        request.addField(DicomTag.PATIENT_ID);
        request.addField(DicomTag.STUDY_DATE);
        request.addField(DicomTag.STUDY_TIME);
        request.addField(DicomTag.MODALITY);

        List<SeriesMetadata> series = new ArrayList<>();
        Map<String, List<InstanceMetadata>> instancesOfSeries = new HashMap<>();

        // Rows are ordered by series number, then instance number, then acquisition number (see
        // compareDicom). The loop below keeps this order for the series and their instances.
        final Collection<DicomObject> qrResults = request.fetch()
                                                         .sorted(QrPacs::compareDicom)
                                                         .collect(Collectors.toList());

        if (qrResults.isEmpty()) {
            throw new QrPacsException("Study with UID " + uid + " does not exist");
        }

        for (DicomObject dicom : qrResults) {
            // The map key is the compound "series*study" string; series 5 of study 9 gives "5*9",
            // which also becomes the series ID and the tail of each instance ID.
            final String seriesUID = dicom.getString(DicomTag.SERIES_INSTANCE_UID) + '*' + dicom.getString(DicomTag.STUDY_INSTANCE_UID);

            final InstanceMetadata instance = new InstanceMetadata();
            instance.setId(dicom.getString(DicomTag.SOP_INSTANCE_UID) + '*' + seriesUID);
            instance.setSopClass(dicom.getString(DicomTag.SOP_CLASS_UID));
            instance.setPath(getStudyInstancePath(dicom));
            instance.setTransferSyntax(dicom.getString(DicomTag.TRANSFER_SYNTAX_UID));
            instance.setBitsStored(dicom.getString(DicomTag.BITS_ALLOCATED));
            instance.setNumFrames(dicom.getString(DicomTag.NUMBER_OF_FRAMES));

            if (!instancesOfSeries.containsKey(seriesUID)) {
                List<InstanceMetadata> instances = new ArrayList<>();
                instances.add(instance);
                instancesOfSeries.put(seriesUID, instances);
            } else {
                instancesOfSeries.get(seriesUID).add(instance);
            }

            // A series entry is added at the series' first row, so each series is listed once even
            // when the rows of series with the same number interleave after sorting.
            if (instancesOfSeries.get(seriesUID).size() == 1) {
                SeriesMetadata seriesItem = new SeriesMetadata();
                seriesItem.setId(seriesUID);
                seriesItem.setDescription(dicom.getString(DicomTag.SERIES_DESCRIPTION));
                seriesItem.setModality(dicom.getString(DicomTag.MODALITY));
                series.add(seriesItem);
            }
        }

        // Count and instance list for each series are taken from the map filled in the loop,
        // keeping the sorted instance order.
        for (SeriesMetadata seriesItem : series) {
            if (instancesOfSeries.get(seriesItem.getId()) == null) {
                seriesItem.setCount(0);
                seriesItem.setInstances(new ArrayList<>());
            } else {
                seriesItem.setCount(instancesOfSeries.get(seriesItem.getId()).size());
                seriesItem.setInstances(instancesOfSeries.get(seriesItem.getId()));
            }
        }

        metadata.setCount(series.size());
        metadata.setSeries(series);

        // Study date, time, UID and patient come from the first row after sorting. The notes value
        // 2 is the same constant used in getSearchResults.
        qrResults.stream().findFirst().ifPresent(firstDicom -> {
            metadata.setStudyDate(firstDicom.getDate(DicomTag.STUDY_DATE));
            metadata.setStudyTime(firstDicom.getTime(DicomTag.STUDY_TIME));
            metadata.setUid(firstDicom.getString(DicomTag.STUDY_INSTANCE_UID));
            metadata.setNotes(2);

            final Patient patient = new Patient();
            patient.setId(firstDicom.getString(DicomTag.PATIENT_ID));
            patient.setFirstName(normalizeNameString(firstDicom.getString(DicomTag.PATIENT_NAME)));
            patient.setLastName("");
            patient.setFullName(normalizeNameString(firstDicom.getString(DicomTag.PATIENT_NAME)));
            metadata.setPatient(patient);
        });

        return metadata;
    }

    /**
     * Each subdirectory of cacheDir/uid is read as one cached series. A UID that resolves to the
     * cache root itself or outside it, such as "..", yields a study with no series.
     */
    private StudyMetadata getStudyMetadataCache(String uid) {
        final StudyMetadata result = new StudyMetadata();
        result.setUid(uid);
        result.setNotes(2);

        final File cache = new File(cacheDir, uid);
        final List<SeriesMetadata> series = new ArrayList<>();
        if (isWithinCacheDir(cache) && cache.exists()) {
            final File[] seriesFiles = cache.listFiles(File::isDirectory);
            assert seriesFiles != null;
            Arrays.stream(seriesFiles)
                  .map(seriesFile -> getSeriesMetadataCache(uid, seriesFile.getName()))
                  .forEach(series::add);
        }

        result.setSeries(series);
        result.setCount(series.size());

        return result;
    }

    /**
     * In this implementation the gateway's primary-key IDs are the DICOM UIDs themselves, so this
     * and the following lookups return their argument unchanged.
     */
    public Object getStudyPkUidByFileRefPkInstanceUid(String instanceUidFileRefPK) {
        return instanceUidFileRefPK;
    }

    public Object getFileRefPkInstanceUidByInstanceUid(String instanceUid) {
        return instanceUid;
    }

    public Object getInstanceUidByFileRefPkInstanceUid(String fileRefPkInstanceUid) {
        return fileRefPkInstanceUid;
    }

    public Object getSeriesPkUidBySeriesUid(String seriesUid) {
        return seriesUid;
    }

    public Object getSeriesPksUidsByStudyPkUid(String studyPkUid) {
        return studyPkUid;
    }

    /**
     * Does nothing when performFetching is false, even if called directly.
     */
    public void fetchStudy(String studyUid) {
        // downloadLock holds the UIDs currently being retrieved. A second
        // call for the same UID while one is running returns at once without waiting for it. A
        // failed retrieve throws, and releases the UID for the next call.
        if (performFetching && !downloadLock.contains(studyUid)) {
            downloadLock.add(studyUid);
            try {
                qrService.fetch(studyUid);
            } finally {
                downloadLock.remove(studyUid);
            }
        }
    }

    /**
     * Takes the three UIDs from a query row; any of them missing leads to a file name that will
     * not exist, so the path comes back null.
     */
    private String getStudyInstancePath(DicomObject dicom) {
        return getStudyInstancePath(
                dicom.getString(DicomTag.STUDY_INSTANCE_UID),
                dicom.getString(DicomTag.SERIES_INSTANCE_UID),
                dicom.getString(DicomTag.SOP_INSTANCE_UID)
        );
    }

    /**
     * Builds cacheDir/study/series/instance.dcm and returns its absolute path only when it exists
     * and lies under the cache; otherwise it returns null, so metadata from a live query has no
     * path for uncached instances.
     */
    private String getStudyInstancePath(String studyUID, String seriesUID, String instanceUID) {
        final File path = new File(this.cacheDir, String.format("%s/%s/%s.dcm", studyUID, seriesUID, instanceUID));
        return isWithinCacheDir(path) && path.exists() ? path.getAbsolutePath() : null;
    }

    /**
     * Both paths are canonicalized, resolving ".." and symbolic links, before comparing them.
     * Path.startsWith compares whole name components, so "/cache2/x" is not under "/cache". The
     * cache root itself is rejected, and any IOException during canonicalization counts as
     * outside.
     */
    private boolean isWithinCacheDir(File file) {
        try {
            final Path base = cacheDir.getCanonicalFile().toPath();
            final Path target = file.getCanonicalFile().toPath();
            return !target.equals(base) && target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * '^' separates DICOM person-name components; replacing it with spaces and trimming turns
     * "DOE^JOHN" into "DOE JOHN" and "DOE^^^" into "DOE". Null passes through.
     */
    private static String normalizeNameString(String name) {
        return name == null ? null : name.replace('^', ' ').trim();
    }

    /**
     * Error type for every lookup failure here; because it is private, callers can only catch it
     * as PacsGatewayException.
     */
    private static final class QrPacsException extends PacsGatewayException {

        private QrPacsException(String message) {
            super(message);
        }
    }

}
