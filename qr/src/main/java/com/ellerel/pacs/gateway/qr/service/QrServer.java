/*
 * Configures a dcm4che2 DcmRcv receiver to listen on the given host and port under an AE title,
 * handing it the destination, and starts it on demand. An IOException from start is rethrown
 * unchecked.
 */
package com.ellerel.pacs.gateway.qr.service;

import java.io.IOException;

import org.dcm4che2.tool.dcmrcv.DcmRcv;

public class QrServer {

    private final DcmRcv server = new DcmRcv();

    public QrServer(String host, int port, String aet, String destination) {
        server.setHostname(host);
        server.setPort(port);
        server.setAEtitle(aet);
        server.setDestination(destination);
        server.setStgCmtReuseFrom(false);
        server.setStgCmtReuseTo(false);
        server.setPackPDV(true);
        server.setTcpNoDelay(true);
        // Runs last, so the transfer capabilities are set up once every option above is in place.
        server.initTransferCapability();
    }

    public void start() {
        try {
            server.start();
        } catch (IOException e) {
            throw new QrServerException(e);
        }
    }
    
    private static final class QrServerException extends RuntimeException {
        private QrServerException(Throwable cause) {
            super(cause);
        }
    }
}
