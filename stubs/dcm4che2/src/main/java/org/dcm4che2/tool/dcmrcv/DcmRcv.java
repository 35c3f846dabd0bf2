package org.dcm4che2.tool.dcmrcv;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.StoredFilePathStrategy;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.network.ReceivedObjectHandler;
import com.pixelmed.network.StorageSOPClassSCPDispatcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for dcm4che2's DcmRcv: a C-STORE receiver over libpixelmed-java. Each object received
 * is written as a Part-10 file to destination/&lt;StudyInstanceUID&gt;/&lt;SeriesInstanceUID&gt;/&lt;SOPInstanceUID&gt;.dcm,
 * first under destination/.incoming and then moved into place. libpixelmed-java listens on the
 * port on every interface, so the host name is not used for binding.
 */
public class DcmRcv {

    private static final Logger LOG = LoggerFactory.getLogger(DcmRcv.class);

    private String hostname;
    private int port = 104;
    private String aeTitle;
    private File destination;

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setAEtitle(String aeTitle) {
        this.aeTitle = aeTitle;
    }

    public void setDestination(String destination) {
        this.destination = new File(destination);
    }

    /**
     * Storage commitment is not offered, so these change nothing.
     */
    public void setStgCmtReuseFrom(boolean stgCmtReuseFrom) {
    }

    public void setStgCmtReuseTo(boolean stgCmtReuseTo) {
    }

    /**
     * libpixelmed-java chooses its own PDU packing and socket options.
     */
    public void setPackPDV(boolean packPDV) {
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
    }

    /**
     * libpixelmed-java accepts Verification and the storage SOP classes in the usual transfer
     * syntaxes itself.
     */
    public void initTransferCapability() {
    }

    /**
     * Starts listening on a background thread and returns once the port is open.
     */
    public void start() throws IOException {
        File incoming = new File(destination, ".incoming");
        if (!incoming.isDirectory() && !incoming.mkdirs()) {
            throw new IOException("Cannot create " + incoming);
        }
        StorageSOPClassSCPDispatcher dispatcher = new StorageSOPClassSCPDispatcher(port, aeTitle, incoming,
                StoredFilePathStrategy.BYSOPINSTANCEUIDINSINGLEFOLDER, new ReceivedObjectHandler() {
                    @Override
                    public void sendReceivedObjectIndication(String fileName, String transferSyntax, String callingAETitle)
                            throws DicomException, IOException {
                        store(new File(fileName));
                    }
                });
        Thread thread = new Thread(dispatcher, "DcmRcv-" + aeTitle + "@" + hostname + ":" + port);
        thread.setDaemon(true);
        thread.start();
        try {
            while (!dispatcher.isReady() && thread.isAlive()) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!dispatcher.isReady()) {
            throw new IOException("Cannot listen on port " + port);
        }
    }

    private void store(File received) throws DicomException, IOException {
        AttributeList list = new AttributeList();
        list.read(received.getPath(), TagFromName.PixelData);
        File target = new File(new File(new File(destination,
                Attribute.getSingleStringValueOrEmptyString(list, TagFromName.StudyInstanceUID).trim()),
                Attribute.getSingleStringValueOrEmptyString(list, TagFromName.SeriesInstanceUID).trim()),
                Attribute.getSingleStringValueOrEmptyString(list, TagFromName.SOPInstanceUID).trim() + ".dcm");
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
            throw new IOException("Cannot create " + target.getParentFile());
        }
        Files.move(received.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        LOG.info("Received {}", target);
    }
}
