package com.ellerel.pacs.gateway.plugin.qr;

import com.ellerel.pacs.gateway.sdk.model.ExtraParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.dcm4che2.tool.dcmqr.DcmQR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What CFind and CMove share: their configuration, the patient restrictions of a call and the
 * image-level queries.
 */
public abstract class CBasic {

    private static final Logger LOG = LoggerFactory.getLogger(CBasic.class);

    /**
     * A host may hand the whole configuration in here instead of setting the separate fields; it is
     * then used as it is, without validation.
     */
    private Config cfgData;

    /**
     * The DICOM toolkit of this plug-in logs through slf4j itself, so there is no logger to set.
     */
    protected void setLogger() {
    }

    protected Config getCfgData() {
        return cfgData;
    }

    /**
     * The IDs of the patients whose studies the caller may see: RESTRICTIONS_PATIENTS, a
     * collection or a comma-separated String. Empty means no restriction.
     */
    protected List<String> getRestrictedPatientIds(ExtraParameters extraParameters) {
        Object ids = extraParameters == null ? null
                : extraParameters.getParameter(ExtraParameters.Parameter.RESTRICTIONS_PATIENTS);
        if (ids instanceof Collection) {
            List<String> result = new ArrayList<>();
            ((Collection<?>) ids).forEach(id -> result.add(String.valueOf(id)));
            return result;
        }
        return ids == null || ids.toString().trim().isEmpty() ? new ArrayList<>()
                : new ArrayList<>(Arrays.asList(ids.toString().trim().split("\\s*,\\s*")));
    }

    protected static boolean allowStudy(List<String> patientIds, String patientId) {
        return patientIds.isEmpty() || patientIds.contains(patientId);
    }

    /**
     * An image-level query of the configured peer with the given return keys, not yet opened.
     */
    protected DcmQR getImageQR(Config cfg, List<Integer> returnKeys) {
        DcmQR qr = new DcmQR(cfg.getLocalAET());
        qr.setRemoteHost(cfg.getRemoteHost());
        qr.setRemotePort(cfg.getRemotePort());
        qr.configureTransferCapability(false);
        qr.setCalling(cfg.getLocalAET());
        qr.setCalledAET(cfg.getRemoteAET(), false);
        qr.setQueryLevel(DcmQR.QueryRetrieveLevel.IMAGE);
        for (int tag : returnKeys) {
            qr.addReturnKey(toPath(tag));
        }
        return qr;
    }

    protected static int[] toPath(int tag) {
        return new int[] { tag };
    }

    protected static void closeQr(DcmQR qr) {
        try {
            qr.close();
        } catch (Exception e) {
            LOG.error("Closing the query failed", e);
        }
    }
}
