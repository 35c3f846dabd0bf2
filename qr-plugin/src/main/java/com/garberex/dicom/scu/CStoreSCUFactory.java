/*
 * Reads just the file's meta information header for its SOP class and instance UIDs, then sends
 * the file with StorageSOPClassSCU.
 */
package com.garberex.dicom.scu;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.network.StorageSOPClassSCU;

/**
 * Sends one Part-10 file by C-STORE over libpixelmed-java, with the SOP class and instance of its
 * file meta information.
 */
public class CStoreSCUFactory {

    private CStoreSCUFactory() {
    }

    /**
     * callingAET comes before calledAET here, while the StorageSOPClassSCU constructor takes
     * calledAET first.
     */
    public static void executeCStore(String host, int port, String callingAET, String calledAET, String dicomFilePath)
            throws Exception {
        AttributeList meta = new AttributeList();
        meta.readOnlyMetaInformationHeader(dicomFilePath);
        // An absent SOP class or instance UID becomes an empty string here rather than an error.
        StorageSOPClassSCU store = new StorageSOPClassSCU(host, port, calledAET, callingAET, dicomFilePath,
                Attribute.getSingleStringValueOrEmptyString(meta, TagFromName.MediaStorageSOPClassUID),
                Attribute.getSingleStringValueOrEmptyString(meta, TagFromName.MediaStorageSOPInstanceUID), 0);
        // Failures during the send are trapped inside the SCU rather than thrown, so this flag is
        // how one shows up here.
        if (store.encounteredTrappedExceptions()) {
            throw new SCUException("C-STORE of " + dicomFilePath + " failed", null);
        }
    }
}
