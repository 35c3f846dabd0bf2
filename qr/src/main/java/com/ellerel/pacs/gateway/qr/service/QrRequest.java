/*
 * Builds and runs one query or move against a remote node through a single DcmQR instance. The
 * package-level setup sets the remote address, AE titles and query level, and callers then add
 * return and matching keys. fetch or move then opens an association, sends the query and closes it
 * again. Checked failures from dcm4che2 leave as an unchecked QrRequestException.
 */
package com.ellerel.pacs.gateway.qr.service;

import com.ellerel.pacs.gateway.qr.dicom.DicomObject;
import com.ellerel.pacs.gateway.qr.dicom.DicomTag;

import java.io.IOException;
import java.util.stream.Stream;

import org.dcm4che2.net.ConfigurationException;
import org.dcm4che2.tool.dcmqr.DcmQR;

public class QrRequest {

    private final DcmQR dcmQR = new DcmQR("DCMQR");

    QrRequest(String host, int port) {
        dcmQR.setRemoteHost(host);
        dcmQR.setRemotePort(port);
        dcmQR.configureTransferCapability(false);
    }

    void setAET(String localAET, String remoteAET) {
        dcmQR.setCalling(localAET);
        dcmQR.setCalledAET(remoteAET, false);
    }

    void setQueryLevel(DcmQR.QueryRetrieveLevel qrLevel) {
        dcmQR.setQueryLevel(qrLevel);
    }

    public void addField(DicomTag tag) {
        dcmQR.addReturnKey(tag.getPath());
    }

    public void addFilter(DicomTag tag, String value) {
        addFilter(tag, value, false);
    }

    /**
     * A null value only asks for the attribute to be returned. A non-exact value is wrapped in
     * wildcards, so "SMITH" is sent as "*SMITH*".
     */
    public void addFilter(DicomTag tag, String value, boolean exact) {
        int[] tagPath = tag.getPath();
        if (value == null) {
            dcmQR.addReturnKey(tagPath);
        } else if (exact) {
            dcmQR.addMatchingKey(tagPath, value);
        } else {
            dcmQR.addMatchingKey(tagPath, '*' + value + '*');
        }
    }

    public Stream<DicomObject> fetch() {
        try {
            return fetchResults();
        } catch (InterruptedException | ConfigurationException | IOException e) {
            throw new QrRequestException(e);
        }
    }

    private Stream<DicomObject> fetchResults() throws InterruptedException, ConfigurationException, IOException {
        // The association is closed in finally, so a failed query does not leave it open.
        try {
            dcmQR.open();
            return dcmQR.query().stream().map(DicomObject::new);
        } finally {
            dcmQR.close();
        }
    }

    /**
     * Moves the studies that the request finds to the destination AE. A failed association or
     * move throws.
     */
    public void move(String destination) {
        // The move destination is set before opening. The inner finally closes the association
        // even when the query or move throws, and only then does the outer catch wrap the failure.
        try {
            dcmQR.setMoveDest(destination);
            dcmQR.open();
            try {
                dcmQR.move(dcmQR.query());
            } finally {
                dcmQR.close();
            }
        } catch (InterruptedException | ConfigurationException | IOException e) {
            throw new QrRequestException(e);
        }
    }

    private static final class QrRequestException extends RuntimeException {
        private QrRequestException(Throwable cause) {
            super(cause);
        }
    }
}
