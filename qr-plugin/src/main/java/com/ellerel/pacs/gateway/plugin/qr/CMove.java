/*
 * Serves DICOM instance files from a local cache directory, filling the cache on a miss by asking
 * the remote PACS to C-MOVE the whole study to the local AE title, then polling until the expected
 * file appears. A lookup runs through getPath: an optional patient-restriction check against the
 * remote PACS, then getFilePath to build cacheDir/study/series/image.dcm, then, on a miss, fetch
 * and a timed wait. The studiesInProgress set, guarded by the instance lock, lets only one caller
 * at a time start a move for a given study; other callers for that study skip the move and only
 * poll.
 */
package com.ellerel.pacs.gateway.plugin.qr;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.SOPClass;
import com.garberex.dicom.scu.AssociationResult;
import com.garberex.dicom.scu.CMoveSCUFactory;
import com.garberex.dicom.scu.MultiCMoveSCU;
import com.garberex.dicom.scu.SCUException;
import com.garberex.dicom.scu.SCUProgressEvent;
import com.ellerel.pacs.gateway.sdk.ImageAPI;
import com.ellerel.pacs.gateway.sdk.model.ExtraParameters;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dcm4che2.data.Tag;
import org.dcm4che2.tool.dcmqr.DcmQR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMove extends CBasic implements ImageAPI {
    private static final Logger LOG = LoggerFactory.getLogger(CMove.class);

    public static final String FAILED_TO_GET_FILE = "Failed to get file";
    private String id;
    private String remoteAET;
    private String localAET;
    private String remoteHost;
    private int remotePort;
    private String cacheDir;

    /**
     * Polling interval and total wait for getPath, in milliseconds: with these values a missing
     * file is checked about ten times, one second apart, before the call gives up.
     */
    private int retryDelay = 1000;
    private int timeout = 10000;
    /**
     * Study UIDs whose C-MOVE is running; read and changed only inside the synchronized start/stop
     * methods.
     */
    private Set<String> studiesInProgress = new HashSet<>();

    public CMove() {
        setLogger();
    }

    /**
     * When getCfgData returns null, a Config is built from this object's fields and validated on
     * that call, so bad AET, host or port values fail the request with QRPluginException.
     */
    private Config getConfig() {
        Config cfgData = getCfgData();
        if (cfgData == null) {
            cfgData = new Config(id, localAET, remoteAET, remoteHost, remotePort);
            cfgData.setCacheDir(cacheDir);
            LOG.debug("Loaded config: {}", cfgData);
            cfgData.validate();
        }
        return cfgData;
    }

    /**
     * Atomic check-and-add under the instance lock: only the first caller for a study gets true,
     * and a second concurrent caller gets false until stopStudyLoading runs.
     */
    private synchronized boolean startStudyLoading(String studyUid) {
        if (!studiesInProgress.contains(studyUid)) {
            studiesInProgress.add(studyUid);
            return true;
        }
        return false;
    }

    /**
     * Called from a finally block in getPath, so the study is released even when the move throws,
     * and a later request can try again.
     */
    private synchronized void stopStudyLoading(String studyUid) {
        if (studiesInProgress.contains(studyUid)) {
            studiesInProgress.remove(studyUid);
            LOG.debug("Study loading finished: {}", studyUid);
        }
    }

    @Override
    public Path getImagePath(String studyUid, String seriesUid, String imageUid, ExtraParameters extraParameters) {
        return getPath(studyUid, seriesUid, imageUid, getRestrictedPatientIds(extraParameters));
    }

    /**
     * Passing an empty restriction list makes checkAvailableStudy return at once, so these
     * overloads skip the remote access check.
     */
    public Path getImagePath(String studyUid, String seriesUid, String imageUid) {
        return getPath(studyUid, seriesUid, imageUid, new ArrayList<>());
    }

    @Override
    public InputStream getImageInputStream(String studyUid, String seriesUid, String imageUid,
            ExtraParameters extraParameters) {
        return getStream(studyUid, seriesUid, imageUid, getRestrictedPatientIds(extraParameters));
    }

    public InputStream getImageInputStream(String studyUid, String seriesUid, String imageUid) {
        return getStream(studyUid, seriesUid, imageUid, new ArrayList<>());
    }


    /**
     * Ownership of the returned stream passes to the caller, who must close it; an open failure is
     * logged and rethrown as QRPluginException.
     */
    public InputStream getStream(String studyUid, String seriesUid, String imageUid, List<String> patientIds) {
        Path expectedFile = getPath(studyUid, seriesUid, imageUid, patientIds);
        try {
            return new FileInputStream(expectedFile.toFile());
        } catch (IOException e) {
            LOG.error("Failed to open stream for file: {}", expectedFile);
            throw new QRPluginException(FAILED_TO_GET_FILE, e);
        }
    }

    /**
     * Builds cacheDirectory/studyUid/seriesUid/imageUid.dcm and compares it with the normalized
     * base. For cache "/cache" with UIDs "1.2", "3.4", "5.6" the result is /cache/1.2/3.4/5.6.dcm.
     * With study "..", series ".." and image "x", normalizing gives /x.dcm, which lies outside
     * /cache and is rejected. An empty cacheDirectory resolves against the process working
     * directory.
     */
    public static Path getFilePath(String studyUid, String seriesUid, String imageUid, String cacheDirectory) {
        Path baseDir = Paths.get(cacheDirectory).toAbsolutePath().normalize();
        Path filePath = Paths.get(cacheDirectory, studyUid, seriesUid, imageUid + ".dcm").toAbsolutePath().normalize();
        if (!filePath.startsWith(baseDir) || filePath.equals(baseDir)) {
            LOG.error("Invalid file path for study UID: {}, series UID: {}, instance UID: {}", studyUid, seriesUid,
                    imageUid);
            throw new QRPluginException(FAILED_TO_GET_FILE);
        }
        return filePath;
    }

    /**
     * The access check runs before the cache lookup, so a restricted caller is refused even when
     * the file is already cached.
     */
    public Path getPath(String studyUid, String seriesUid, String imageUid, List<String> patientIds) {
        checkAvailableStudy(studyUid, seriesUid, imageUid, patientIds);
        Config cfg = getConfig();
        Path expectedFile = getFilePath(studyUid, seriesUid, imageUid, cfg.getCacheDir());
        if (expectedFile.toFile().exists()) {
            LOG.debug("Found file: {}", expectedFile);
            return expectedFile;
        } else {
            try {
                LOG.debug("File not found path: {}", expectedFile);
                // Only the caller that registers the study runs the move, synchronously. A
                // concurrent caller for the same study falls through to the wait loop and relies
                // on the first caller's transfer.
                if (startStudyLoading(studyUid)) {
                    try {
                        LOG.debug("Started, fetching study: {}", studyUid);
                        fetch(studyUid, cfg);
                    } finally {
                        stopStudyLoading(studyUid);
                    }
                }
                // wait for file to be downloaded
                long finish = CommonUtil.getEndTime(timeout);
                // A do-while checks the file at least once, even when the deadline has already
                // passed by the time the loop starts.
                do {
                    if (expectedFile.toFile().exists()) {
                        return expectedFile;
                    }
                    Thread.sleep(retryDelay);
                } while (finish > System.currentTimeMillis());
            } catch (Exception e) {
                // Any exception in the fetch or the wait is wrapped here, including an interrupted
                // sleep and a QRPluginException thrown by fetch.
                LOG.error("Failed to get file: {}, config:{}", expectedFile, cfg);
                throw new QRPluginException(FAILED_TO_GET_FILE, e);
            }
            // Reached only when the deadline passes without the file appearing.
            LOG.error("PACS query timed out for file: {}, config:{}", expectedFile, cfg);
            throw new QRPluginException("PACS query timed out");
        }
    }

    /**
     * Runs one study-level C-MOVE over a fresh association and names the local AE title as the
     * move destination. DicomException is wrapped in QRPluginException, while IOException and
     * SCUException propagate to getPath.
     */
    private static void fetch(String studyInstanceUid, Config cfg) throws IOException, SCUException {
        LOG.debug("Starting fetch study: {}, config:{}", studyInstanceUid, cfg);
        MultiCMoveSCU scu = CMoveSCUFactory.createMultiCMoveSCU(cfg.getRemoteHost(), cfg.getRemotePort(), cfg.getRemoteAET(),
                cfg.getLocalAET(), cfg.getLocalAET(), SOPClass.StudyRootQueryRetrieveInformationModelMOVEUID);
        try {
            scu.addSCUProgressListener((SCUProgressEvent event) -> LOG.trace("Performing CMove :: {}", event.getMessage()));
            scu.createAssociationRequest();
            // Associate with the remote AE
            AssociationResult associationResult = scu.associate();
            // A rejected association stops the fetch before any move request is sent; the finally
            // block still releases the SCU.
            if (!associationResult.isAccepted()) {
                LOG.error("Association not accepted for study: {}, config:{}", studyInstanceUid, cfg);
                throw new QRPluginException("Association not accepted");
            }
            // Move
            DicomObject identifier = new DicomObject();
            // Only the query level and the study UID are set, so the remote side is asked for the
            // whole study rather than the single instance requested.
            identifier.setString(Tag.QueryRetrieveLevel, "STUDY", 0);
            identifier.setString(Tag.StudyInstanceUID, studyInstanceUid, 0);
            scu.executeMove(identifier);
        } catch (DicomException e) {
            LOG.error("Failed fetch study: {}, config:{}", studyInstanceUid, cfg);
            throw new QRPluginException("Failed fetch study", e);
        } finally {
            scu.release();
        }
    }

    /**
     * Does nothing when no patient restrictions are given. Otherwise it requires all three UIDs
     * and queries the remote PACS for that exact instance. Access is allowed only when the first
     * returned match echoes the same study, series and instance UIDs and allowStudy accepts its
     * patient ID. An empty result leaves allow false, so the caller gets the same "Failed to get
     * file" error as a denied request.
     */
    private void checkAvailableStudy(String studyUid, String seriesUid, String imageUid, List<String> patientIds) {
        if (patientIds.isEmpty()) {
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Check study, series, instance for storageID: {} by study UID: {}" +
                            ", series UID: {}, instance UID: {}, RESTRICTIONS_PATIENTS:{}", id, studyUid, seriesUid,
                    imageUid, patientIds);
        }
        if (CommonUtil.isEmpty(studyUid) || CommonUtil.isEmpty(seriesUid) || CommonUtil.isEmpty(imageUid)) {
            LOG.error("Not valid UID to check study, series, instance for storageID: {} by study UID: {}" +
                            ", series UID: {}, instance UID: {}, RESTRICTIONS_PATIENTS:{}", id, studyUid, seriesUid,
                    imageUid, patientIds);
            throw new QRPluginException("Failed to check study");
        }

        // The patient ID is the only requested return key; the three instance UIDs are sent as
        // matching keys.
        DcmQR qr = getImageQR(getConfig(), new ArrayList<>());
        qr.addReturnKey(toPath(Tag.PatientID));
        qr.addMatchingKey(toPath(Tag.StudyInstanceUID), studyUid);
        qr.addMatchingKey(toPath(Tag.SeriesInstanceUID), seriesUid);
        qr.addMatchingKey(toPath(Tag.SOPInstanceUID), imageUid);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Check query keys:{}", qr.getKeys());
        }

        boolean allow = false;
        String patientId = "";
        try {
            qr.open();
            List<org.dcm4che2.data.DicomObject> items = qr.query();
            LOG.debug("Check QR query results: {} ", items.size());
            if (!items.isEmpty()) {
                // Only the first match is examined; any further results are ignored.
                org.dcm4che2.data.DicomObject item = items.get(0);
                patientId = AttributeResolver.resolve(Tag.PatientID, item).toString();
                allow = studyUid.equals(AttributeResolver.resolve(Tag.StudyInstanceUID, item))
                        && seriesUid.equals(AttributeResolver.resolve(Tag.SeriesInstanceUID, item))
                        && imageUid.equals(AttributeResolver.resolve(Tag.SOPInstanceUID, item))
                        && allowStudy(patientIds, patientId);
            }
        } catch (Exception e) {
            LOG.error("Failed to check study, series, instance for storageID: {} by study UID: {}" +
                    ", series UID: {}, instance UID: {}, RESTRICTIONS_PATIENTS:{}", id, studyUid, seriesUid,
                    imageUid, patientIds);
            throw new QRPluginException("Failed to check study", e);
        } finally {
            closeQr(qr);
        }
        if (!allow) {
            LOG.error("Do not have permission to access SOP instance patient ID:" +
                            " {} for storageID: {}, study UID: {}, series UID: {}, instance UID: {}, RESTRICTIONS_PATIENTS:{}",
                    patientId, id, studyUid, seriesUid, imageUid, patientIds);
            throw new QRPluginException(FAILED_TO_GET_FILE);
        }
    }

}
