/*
 * Forwards an incoming DICOM stream to the remote PACS with C-STORE by first copying it into a
 * temporary file, since the store call takes a file path. The temporary file is deleted in a
 * finally block whether or not the store succeeds. Store failures are rethrown as
 * QRPluginException.
 */
package com.ellerel.pacs.gateway.plugin.qr;

import com.garberex.dicom.scu.CStoreSCUFactory;
import com.ellerel.pacs.gateway.sdk.StorageAPI;
import com.ellerel.pacs.gateway.sdk.model.ExtraParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CStore implements StorageAPI {
    private static final Logger LOG = LoggerFactory.getLogger(CStore.class);
    private String localAET;
    private String remoteAET;
    private String remoteHost;
    private int remotePort;

    @Override
    public void store(InputStream imageInputStream, ExtraParameters extraParameters) {
        // The extra parameters play no part in storing.
        store(imageInputStream);
    }

    @Override
    public void store(InputStream imageInputStream) {
        Path tmpPath = null;
        try {
            tmpPath = Files.createTempFile("qr", "cstore");
            // The output stream is closed before the C-STORE runs, so the file is completely
            // written when the store reads it. The input stream is left open for the caller to
            // close.
            try (OutputStream out = Files.newOutputStream(tmpPath)) {
                byte[] buffer = new byte[4096];
                copy(imageInputStream, out, buffer);
            }
            CStoreSCUFactory.executeCStore(remoteHost, remotePort, localAET, remoteAET, tmpPath.toAbsolutePath().toString());
        } catch (Exception e) {
            LOG.error("Failed to store local AET:{}, remote:{}@{}:{}", localAET, remoteAET, remoteHost, remotePort);
            throw new QRPluginException("Failed to store", e);
        } finally {
            removeTemp(tmpPath);
        }
    }

    /**
     * A null path means createTempFile failed and there is nothing to delete. A delete failure is
     * only logged, so it cannot hide the result of the store.
     */
    private static void removeTemp(Path tmpPath) {
        if (tmpPath != null) {
            try {
                Files.delete(tmpPath);
            } catch (IOException e) {
                LOG.error("Files delete failed in path=" + tmpPath + " with error", e);
            }
        }
    }

    /**
     * Copies in chunks of at most the buffer size until read returns -1; an empty input produces
     * an empty file.
     */
    private static void copy(InputStream input, OutputStream output, byte[] buffer) throws IOException {
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
    }

}
