package com.ellerel.pacs.gateway.qr.service;

import com.ellerel.pacs.gateway.qr.dicom.DicomTag;

import org.dcm4che2.tool.dcmqr.DcmQR;

public class QrService {
    private final String host;
    private final int port;
    private final String localAET;
    private final String remoteAET;

    public QrService(String host, int port, String localAET, String remoteAET) {
        this.host = host;
        this.port = port;
        this.localAET = localAET;
        this.remoteAET = remoteAET;
    }

    /**
     * Builds a fresh request on each call.
     */
    public QrRequest createRequest(DcmQR.QueryRetrieveLevel qrLevel) {
        QrRequest request = new QrRequest(host, port);
        request.setAET(localAET, remoteAET);
        request.setQueryLevel(qrLevel);

        return request;
    }

    public void fetch(String uid) {
        // The C-MOVE destination is localAET, so the remote must know that AE title and reach a
        // receiver listening under it. A failed association or move throws.
        QrRequest request = createRequest(DcmQR.QueryRetrieveLevel.STUDY);
        request.addFilter(DicomTag.STUDY_INSTANCE_UID, uid, true);
        request.move(localAET);
    }
}
