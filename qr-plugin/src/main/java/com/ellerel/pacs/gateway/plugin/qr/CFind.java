/*
 * Answers study searches and single-study lookups against a remote DICOM query/retrieve peer for
 * the SearchAPI interface. A study search opens one C-FIND association per call. It builds an
 * identifier at study or series level from the query's filters (matching keys) and requested
 * fields (null return keys), then folds the returned datasets into Study objects keyed by Study
 * Instance UID. A single-study lookup runs an image-level query through getImageQR for one Study
 * Instance UID, sorts the rows by series and instance number, and groups them into Series and
 * Image children. Both paths take settings from getConfig, can narrow results by a list of
 * permitted patient IDs, and report failures as QRPluginException.
 */
package com.ellerel.pacs.gateway.plugin.qr;

import com.garberex.dicom.DDict;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.scu.AssociationResult;
import com.garberex.dicom.scu.CFindItemResult;
import com.garberex.dicom.scu.CFindSCUFactory;
import com.garberex.dicom.scu.MultiCFindResult;
import com.garberex.dicom.scu.MultiCFindSCU;
import com.garberex.dicom.scu.SCUException;
import com.ellerel.pacs.gateway.sdk.SearchAPI;
import com.ellerel.pacs.gateway.sdk.model.ExtraParameters;
import com.ellerel.pacs.gateway.sdk.model.Image;
import com.ellerel.pacs.gateway.sdk.model.Series;
import com.ellerel.pacs.gateway.sdk.model.Study;
import com.ellerel.pacs.gateway.sdk.model.Tags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.dcm4che2.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CFind extends CBasic implements SearchAPI {

    private static final Logger LOG = LoggerFactory.getLogger(CFind.class);

    public static final String MISSING_STUDY_UID = "Missing study UID";

    /**
     * Splits a stored modality list on the same ", " separator that getModality and
     * findStudyModality join with, so lists built by this class round-trip.
     */
    private static final Pattern REGEX = Pattern.compile(", ");

    /**
     * These connection and search settings are read only in getConfig, and only when getCfgData
     * returns null.
     */
    private String id;
    private String localAET;
    private String remoteAET;
    private String remoteHost;
    private int remotePort;
    private Boolean studyLevelRequest;
    /**
     * Both default dates go to CommonUtil.getFormattedDate together with a study-date filter
     * value; only study searches use them.
     */
    private String defaultStartDate;
    private String defaultEndDate;
    /**
     * When null, each query chooses strict patient ID and accession number matching from its own
     * filter keys. When true or false, that value forces both flags for every query (see
     * getFilters).
     */
    private Boolean strictSearchIsEnabled;
    /**
     * Flag that indicates if multiple modality search support for the storage is enabled
     */
    private Boolean multipleModalitySupport;

    public CFind() {
        setLogger();
    }

    /**
     * The Config built here is not stored, so while getCfgData returns null it is rebuilt and
     * validated on every call.
     */
    private Config getConfig() {
        var cfgData = getCfgData();
        if (cfgData == null) {
            cfgData = new Config(id, localAET, remoteAET, remoteHost, remotePort);
            // Unset leaves Config's default, a study-level request.
            if (studyLevelRequest != null) {
                cfgData.setStudyLevelRequest(studyLevelRequest);
            }
            cfgData.setDefaultEndDate(defaultEndDate);
            cfgData.setDefaultStartDate(defaultStartDate);
            cfgData.setStrictSearchIsEnabled(strictSearchIsEnabled);
            cfgData.setMultipleModalitySupport(multipleModalitySupport);
            LOG.debug("Loaded config: {}", cfgData);
            // Validation runs before the Config is returned, so an invalid field setup fails here,
            // before any association or query is attempted.
            cfgData.validate();
        }
        return cfgData;
    }

    /**
     * Returns the first filter value keyed by Study Instance UID, as text. If no such filter
     * exists, the error is logged and QRPluginException is thrown before any network call.
     */
    private static String getStudyUid(Query query) {
        // query by study uid
        var filters = query.getFilters();
        for (var item : filters.entrySet()) {
            if (item.getKey() == Tags.STUDY_INSTANCE_UID) {
                return item.getValue().toString();
            }
        }
        LOG.error(MISSING_STUDY_UID);
        throw new QRPluginException(MISSING_STUDY_UID);
    }

    @Override
    public Collection<Study> findStudies(Query query, ExtraParameters extraParameters) {
        // The restriction list comes from getRestrictedPatientIds. The overloads without
        // ExtraParameters pass an empty list instead.
        return findStudies(query, getRestrictedPatientIds(extraParameters));
    }

    @Override
    public Collection<Study> findStudies(Query query) {
        // An empty list is still non-null, so getDicomObjectWithFiltersAndFields still requests
        // Patient ID; allowStudy then decides on each dataset.
        return findStudies(query, new ArrayList<>());
    }
    
    /**
     * Method finds study by study UID and map required fields
     * 
     * @param uid - requested study UID
     * @param fields - requested fields required to be mapped
     * @param extraParameters - extra params
     * @return optional object of study
     */
    @Override
    public Optional<Study> findStudy(String uid, Collection<Integer> fields, ExtraParameters extraParameters) {
        return Optional.ofNullable(getStudy(uid, fields, getRestrictedPatientIds(extraParameters)));
    }

    /**
     * Method finds study by study UID and map required fields
     * 
     * @param uid - requested study UID
     * @param fields - requested fields required to be mapped
     * @return optional object of study
     */
    @Override
    public Optional<Study> findStudy(String uid, Collection<Integer> fields) {
        return Optional.ofNullable(getStudy(uid, fields, new ArrayList<>()));
    }

    /**
     * Method finds study by study uid in the query filters, returns optional object of study
     * @param query - search query 
     * @param extraParameters - extra parameters
     * @return optional object of study
     */
    @Override
    public Optional<Study> findStudy(Query query, ExtraParameters extraParameters) {
        return Optional.ofNullable(getStudy(getStudyUid(query), query.getFields(), getRestrictedPatientIds(extraParameters)));
    }

    /**
     * Method finds study by study uid from query filter
     * 
     * @param query - search query
     * @return optional object of study
     */
    @Override
    public Optional<Study> findStudy(Query query) {
        return Optional.of(getStudy(getStudyUid(query), query.getFields(), new ArrayList<>()));
    }

    /**
     * Per call this creates an SCU, associates, sends one C-FIND at the configured level, and maps
     * the results. It releases the SCU on every exit path.
     */
    private Collection<Study> findStudies(Query query, List<String> patientIds) {
        var cfg = getConfig();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Find studies in storageID: {} by filters:{}, fields:{}, RESTRICTIONS_PATIENTS:{}",
                    id, CommonUtil.filtersToHex(query.getFilters()), CommonUtil.fieldsToHex(query.getFields()),
                    patientIds);
        }
        var scu = CFindSCUFactory.createMultiCFindSCU(cfg.getRemoteHost(), cfg.getRemotePort(),
                cfg.getRemoteAET(), cfg.getLocalAET());
        // Association happens inside the try so that the finally block releases the SCU whether
        // associating, querying or mapping fails.
        try {
            scu.createAssociationRequest();
            AssociationResult associationResult = scu.associate();
            if (!associationResult.isAccepted()) {
                LOG.error("Association not accepted for storageID: {} by filters:{}, fields:{}, config:{}",
                        id, CommonUtil.filtersToHex(query.getFilters()), CommonUtil.fieldsToHex(query.getFields()),
                        cfg);
                // This exception is caught by the catch below and rethrown wrapped as "Failed to
                // find studies", so a rejected association reaches callers with the same outer
                // message as any other failure.
                throw new QRPluginException("Association not accepted");
            }
            // At series level the peer returns one dataset per series. setMappedStudy merges these
            // by Study Instance UID and updateModality collects each series' modality.
            if (cfg.isStudyLevelRequest()) {
                return findStudiesByLevel(scu, query, patientIds, Level.STUDY, cfg);
            } else {
                return findStudiesByLevel(scu, query, patientIds,  Level.SERIES, cfg);
            }
        } catch (Exception e) {
            LOG.error("Failed to find studies for storageID: {} by filters:{}, fields:{}, config:{}",
                    id, CommonUtil.filtersToHex(query.getFilters()), CommonUtil.fieldsToHex(query.getFields()), cfg);
            throw new QRPluginException("Failed to find studies", e);
        } finally {
            scuRelease(scu);
        }
    }

    /**
     * Release errors are only logged, so they never replace a returned result or the exception
     * already thrown from the try block.
     */
    private static void scuRelease(MultiCFindSCU scu) {
        try {
            scu.release();
        } catch (Exception e) {
            LOG.error("MultiCFindSCU release failed with error", e);
        }
    }

    /**
     * Copies one filter into the request builder. Empty values are ignored. The two strict tags
     * are skipped because getFilters already turned them into builder flags.
     */
    private static void addFilterTag(StudiesSearchParametersBuilder requestBuilder, int tag, String value, Config cfg) {
        if (value.isEmpty() || tag == Tags.STRICT_PATIENT_ID || tag == Tags.STRICT_ACCESSION_NUMBER) {
            return;
        }
        if (tag == Tags.STUDY_INSTANCE_UID) {
            requestBuilder.setStudyUid(value);
        } else if (tag == Tags.MODALITY) {
            requestBuilder.setModality(value);
        } else if (tag == Tags.STUDY_DATE) {
            // The raw study-date value is reformatted with the configured default start and end
            // dates before it becomes a matching key.
            requestBuilder.setDate(CommonUtil.getFormattedDate(value, cfg.getDefaultStartDate(),
                    cfg.getDefaultEndDate()));
        } else if (tag == Tags.PATIENT_NAME) {
            requestBuilder.setPatientName(value);
        } else if (tag == Tags.PATIENT_ID) {
            requestBuilder.setPatientID(value);
        } else if (tag == Tags.ACCESSION_NUMBER) {
            requestBuilder.setAccessionNumber(value);
        } else if (tag == Tags.STUDY_DESCRIPTION) {
            requestBuilder.setDescription(value);
        } else if (tag == Tags.SOURCE_AE_TITLE) {
            requestBuilder.setSourceAET(value);
        } else {
            // Any other filter tag aborts the whole search rather than being silently ignored.
            // Because this happens inside findStudies' try, it surfaces wrapped as "Failed to find
            // studies".
            LOG.error("Search filter field to tag: {} is not implemented.", CommonUtil.getFormedTag(tag));
            throw new QRPluginException("Failed to find studies");
        }
    }

    /**
     * Builds the matching keys. Strict flags are set first, then each filter entry passes through
     * addFilterTag. The map returned is later extended in place by the caller.
     */
    private static Map<Integer, Object> getFilters(Config cfg, Level level, Map<Integer, Object> filters) {
        var requestBuilder = new StudiesSearchParametersBuilder(level, cfg.isMultipleModalitySupport());
        var strictSearch = cfg.getStrictSearchIsEnabled();

        // With no configured strict setting, a strict tag counts only when its filter key maps to
        // a non-null value. A key present with a null value leaves strict matching off.
        if (strictSearch == null) {
            requestBuilder.setStrictPatientId(filters.get(Tags.STRICT_PATIENT_ID) != null);
            requestBuilder.setStrictAccessionNumber(filters.get(Tags.STRICT_ACCESSION_NUMBER) != null);
        } else {
            requestBuilder.setStrictPatientId(strictSearch);
            requestBuilder.setStrictAccessionNumber(strictSearch);
        }
        for (var entry : filters.entrySet()) {
            addFilterTag(requestBuilder, entry.getKey(), CommonUtil.getString(entry.getValue()), cfg);
        }
        return requestBuilder.getParams();
    }

    /**
     * Builds the C-FIND identifier. Matching keys come from getFilters, and every other requested
     * tag is added with a null value so the peer returns it.
     */
    private static DicomObject getDicomObjectWithFiltersAndFields(Map<Integer, Object> filters, List<Integer> fields,
                                                                  List<String> patientIds, Level level, Config cfg)
            throws DicomException {
        var identifier = new DicomObject();
        // (0008,0052) Query/Retrieve Level
        identifier.setString(Tag.QueryRetrieveLevel, level.toString(), 0);
        // (0008,0005) Specific Character Set
        identifier.set(524293, null);
        Map<Integer, Object> params = getFilters(cfg, level, filters);

        // Study Instance UID is always requested because setMappedStudy groups datasets by it.
        // When it is also a filter, the filter value stays as the matching key.
        if (!params.containsKey(Tags.STUDY_INSTANCE_UID)) {
            // (0020,000D) Study Instance UID
            params.put(Tags.STUDY_INSTANCE_UID, null);
        }
        // Tags unknown to the DICOM dictionary are logged and dropped here, so they are neither
        // sent nor used for mapping this identifier.
        Collection<Integer> fieldList = fields.stream()
                .filter(CFind::isValidTag)
                .collect(Collectors.toList());

        // (0008,0061) Modalities in Study
        if ((fieldList.contains(Tags.MODALITIES_IN_STUDY) || fieldList.contains(Tags.MODALITY)) &&
                level == Level.STUDY &&
                !params.containsKey(Tags.MODALITIES_IN_STUDY)) {
                    params.put(Tags.MODALITIES_IN_STUDY, null);
        }

        // A field becomes a null return key only if absent, so a filter's matching value for the
        // same tag is not overwritten.
        for (int tag : fieldList) {
            if (!params.containsKey(tag)) {
                params.put(tag, null);
            }
        }
        // (0010,0020) Patient ID
        if (patientIds != null && !params.containsKey(Tags.PATIENT_ID)) {
            params.put(Tags.PATIENT_ID, null);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Collected tags for query:{}", CommonUtil.filtersToHex(params));
        }
        for (var entry : params.entrySet()) {
            identifier.set(entry.getKey(), entry.getValue());
        }
        return identifier;
    }


    /**
     * Linear search over the studies collected so far. An empty UID returns null, so each dataset
     * with an empty UID becomes its own Study.
     */
    private static Study getExistingStudy(String uid, Collection<Study> studies) {
        if (!CommonUtil.isEmpty(uid)) {
            for (var existingStudy : studies) {
                if (existingStudy.getUid().equals(uid)) {
                    return existingStudy;
                }
            }
        }
        return null;
    }

    /**
     * Only the first dataset seen for a Study Instance UID sets the study's attributes. Later
     * datasets for that UID only update its modality.
     */
    private static void setMappedStudy(DicomObject dataset, List<Integer> fields,
                                       MultiCFindSCU scu, Level level, Collection<Study> studies) {
        try {
            String uid = dataset.getString(Tags.STUDY_INSTANCE_UID, 0);
            var study = getExistingStudy(uid, studies);
            if (study == null) {
                study = new Study(uid);
                for (var tag : fields) {
                    study.setAttribute(tag, AttributeResolver.resolve(tag, dataset));
                }
                studies.add(study);
            }
            if (fields.contains(Tags.MODALITIES_IN_STUDY) || fields.contains(Tags.MODALITY)) {
                updateModality(dataset, scu, level, study);
            }
        } catch (Exception e) {
            LOG.error("Failed to map result ");
            throw new QRPluginException("Failed to map result", e);
        }
    }

    /**
     * Appends a modality if it is not already listed. For example, old "CT, MR" with new "MR"
     * stays "CT, MR", and new "US" gives "CT, MR, US". An empty old list returns the new value as
     * is.
     */
    private static String getModality(String oldModalities, String newModality) {
        if (oldModalities.isEmpty()) {
            return newModality;
        }
        // Arrays.asList is fixed-size, so it is copied into an ArrayList before add.
        List<String> modalities = new ArrayList<>(Arrays.asList(REGEX.split(oldModalities)));
        if (!modalities.contains(newModality)) {
            modalities.add(newModality);
        }
        return String.join(", ", modalities);
    }

    /**
     * At series level, each non-empty Modality is appended to the study's Modality attribute. At
     * study level, Modality is taken from Modalities in Study, or looked up when that is missing
     * or empty.
     */
    private static void updateModality(DicomObject dataset, MultiCFindSCU scu, Level level, Study study)
            throws IOException, SCUException, DicomException {
        if (level == Level.SERIES) {
            // (0008,0060) Modality
            var newModality = CommonUtil.getString(dataset.get(Tags.MODALITY));
            if (!newModality.isEmpty()) {
                var modalities = CommonUtil.getString(study.getAttribute(Tags.MODALITY));
                study.setAttribute(Tags.MODALITY, getModality(modalities, newModality));
            }
        } else {
            var modalities = dataset.get(Tags.MODALITIES_IN_STUDY);
            if (modalities == null || modalities.toString().isEmpty()) {
                // This runs a second C-FIND on the association that is still open, once for each
                // new study returned without Modalities in Study.
                study.setAttribute(Tags.MODALITY,  findStudyModality(scu, study.getUid()));
            } else {
                // The value object from the dataset is stored as is, not converted to a string.
                study.setAttribute(Tags.MODALITY, modalities);
            }
        }
    }

    /**
     * The peer's datasets are kept only where allowStudy accepts their Patient ID, and are mapped
     * in the order the peer returned them.
     */
    private static Collection<Study> findStudiesByLevel(MultiCFindSCU scu, Query query, List<String> patientIds,
                                                        Level level, Config cfg) throws DicomException, IOException, SCUException {
        var filters = query.getFilters();
        var identifier = getDicomObjectWithFiltersAndFields(filters, query.getFields(), patientIds, level, cfg);
        var result = scu.executeFind(identifier);
        var results = result.getResults();
        LOG.debug("Find studiesCount: {} in level: {}", results.length, level);
        // Only study-level attributes of the requested fields are mapped onto each Study, although
        // the identifier requested all valid fields.
        List<Integer> fields = AttributeResolver.getStudyAttributes(query.getFields());

        Collection<Study> studies = new ArrayList<>();
        Arrays.stream(results).map(CFindItemResult::getDataset)
            .filter(dataset -> allowStudy(patientIds, AttributeResolver.resolve(Tags.PATIENT_ID, dataset).toString()))
            .forEach(dataset -> setMappedStudy(dataset, fields, scu, level, studies));
        LOG.debug("Find studiesCount: {} in level: {} after restrictions apply and map", studies.size(), level);
        return studies;
    }

    /**
     * Issues a series-level C-FIND for one study and returns its distinct modalities joined by ",
     * ".
     */
    private static String findStudyModality(MultiCFindSCU scu, String studyUid) throws IOException, SCUException, DicomException {
        var identifier = new DicomObject();
        identifier.setString(Tag.QueryRetrieveLevel, Level.SERIES.toString(), 0);
        identifier.set(Tags.STUDY_INSTANCE_UID, studyUid);
        identifier.set(Tags.MODALITY, null);

        var result = scu.executeFind(identifier);
        var results = result.getResults();
        // Collecting into a set removes duplicates such as several CT series. Collectors.toSet
        // gives no order guarantee, so the joined order may vary.
        return String.join(", ", Arrays.stream(results)
                .map(CFindItemResult::getDataset)
                .map(dataset -> CommonUtil.getString(dataset.get(Tags.MODALITY)))
                .collect(Collectors.toSet()));
    }

    /**
     * Study Date, Series Number, Instance Number, Series UID, SOP Instance UID and Patient ID are
     * always requested, because sorting, grouping and the patient check below read them. This
     * method never returns null. An empty uid, a query failure, no results, or a denied patient all
     * throw.
     */
    private Study getStudy(String uid, Collection<Integer> fields, List<String> patientIds) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Find study in storageID: {} by study UID: {}, fields:{}, RESTRICTIONS_PATIENTS:{}",
                    id, uid, CommonUtil.fieldsToHex(new ArrayList<>(fields)), patientIds);
        }
        if (CommonUtil.isEmpty(uid)) {
            throw new QRPluginException(MISSING_STUDY_UID);
        }
        // Duplicates are avoided so that each tag is requested once even if the caller also asks
        // for one of the fixed tags.
        List<Integer> params = new ArrayList<>();
        // (0008,0020) Study Date
        params.add(Tags.STUDY_DATE);
        // (0020,0011) Series Number
        params.add(2097169);
        // (0020,0013) Instance Number
        params.add(2097171);
        // (0020,000E) Series Instance UID
        params.add(Tags.SERIES_INSTANCE_UID);
        // (0008,0018) SOP Instance UID
        params.add(Tags.SOP_INSTANCE_UID);
        // (0010,0020) Patient ID, which the patient restrictions check
        params.add(Tags.PATIENT_ID);
        // Requested fields not already present are added only if isValidTag finds them in the
        // dictionary.
        for (var attribute : fields) {
            if (!params.contains(attribute)) {
                if (isValidTag(attribute)) {
                    params.add(attribute);
                }
            }
        }

        // Study Instance UID is added as a matching key, so only rows from the requested study are
        // returned.
        var qr = getImageQR(getConfig(), params);
        qr.addMatchingKey(toPath(Tags.STUDY_INSTANCE_UID), uid);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Formed keys:{}, final query keys:{}", CommonUtil.fieldsToHex(params), qr.getKeys());
        }
        List<org.dcm4che2.data.DicomObject> results;
        try {
            qr.open();
            // Rows are ordered by series number, then instance number. collectResults relies on
            // this order when it adds series and images.
            results = qr.query().stream().sorted(Comparator.comparing(CFind::getSeriesNumber)
                    .thenComparing(CFind::getImageNumber)).collect(Collectors.toList());
        } catch (Exception e) {
            LOG.error("Failed to find study in storageID: {} by study UID: {}, fields:{}, RESTRICTIONS_PATIENTS:{}",
                    id, uid, CommonUtil.fieldsToHex(new ArrayList<>(fields)), patientIds);
            throw new QRPluginException("Failed to find study", e);
        } finally {
            // The QR is closed whether the query succeeded or threw.
            closeQr(qr);
        }
        LOG.debug("QR query results: {} ", results.size());
        if (!results.isEmpty()) {
            return collectResults(results, fields, patientIds);
        }
        LOG.error("Study not found in storageID: {} by study UID: {}, fields:{}, RESTRICTIONS_PATIENTS:{}",
                id, uid, CommonUtil.fieldsToHex(new ArrayList<>(fields)), patientIds);
        throw new QRPluginException("Study not found");
    }

    /**
     * Study-level attributes come from the first row only. Each row then adds one Image, under a
     * Series created the first time its Series Instance UID appears.
     */
    private Study collectResults(List<org.dcm4che2.data.DicomObject> results,
                                 Collection<Integer> fields, List<String> patientIds) {
        var first = results.get(0);
        var study = new Study(first.getString(Tags.STUDY_INSTANCE_UID));
        List<Integer> fieldList = new ArrayList<>(fields);
        AttributeResolver.getStudyAttributes(fieldList).forEach(tag -> study.setAttribute(tag,
                AttributeResolver.resolve(tag, first)));

        // An empty list means no restriction. Otherwise the first row's Patient ID must be
        // non-empty and listed, or the study is reported as not found.
        if (!patientIds.isEmpty()) {
            var patientId = CommonUtil.getString(AttributeResolver.resolve(Tags.PATIENT_ID, first));
            if (patientId.isEmpty() || !patientIds.contains(patientId)) {
                LOG.error("Do not have permission to access study UID: {}, patient ID: {}, with RESTRICTIONS_PATIENTS:{} in storageId: {}",
                        study.getUid(), patientId, patientIds, id);
                throw new QRPluginException("Study not found");
            }
        }
        Collection<Integer> seriesFields = AttributeResolver.getSeriesAttributes(fieldList);
        Collection<Integer> instanceFields = AttributeResolver.getInstanceAttributes(fieldList);
        // Because the rows are sorted, series are added in order of their lowest series number and
        // images in instance-number order within each series.
        for (var dicom : results) {
            String seriesUid = dicom.getString(Tags.SERIES_INSTANCE_UID);
            String imageUid = dicom.getString(Tags.SOP_INSTANCE_UID);
            Series series;
            if (study.hasSeries(seriesUid)) {
                series = study.getSeries(seriesUid);
            } else {
                series = new Series(seriesUid);
                seriesFields.forEach(tag -> series.setAttribute(tag, AttributeResolver.resolveSeries(tag, dicom)));
                study.addSeries(series);
            }
            var image = new Image(imageUid);
            instanceFields.forEach(tag -> image.setAttribute(tag, AttributeResolver.resolveInstance(tag, dicom)));
            series.addImage(image);
        }
        return study;
    }

    /**
     * Reads the same tag that getStudy requests as Series Number; getImageNumber likewise reads
     * the Instance Number tag requested there.
     */
    private static Integer getSeriesNumber(org.dcm4che2.data.DicomObject image) {
        return image.getInt(2097169);
    }

    private static Integer getImageNumber(org.dcm4che2.data.DicomObject image) {
        return image.getInt(2097171);
    }

    /**
     * Splits the packed tag into group (high 16 bits) and element (low 16 bits) for the dictionary
     * lookup; for example 0x0020000D gives group 0x0020 and element 0x000D. A result of -1 means
     * the dictionary does not know the tag.
     */
    private static boolean isValidTag(int tag) {
        if (DDict.lookupDDict(tag >> 16, tag & 0xffff) == -1) {
            LOG.error("Skipping invalid tag: {}", tag);
            return false;
        }
        return true;
    }
}
