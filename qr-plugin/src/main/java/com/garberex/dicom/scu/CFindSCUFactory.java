/*
 * Builds a MultiCFindSCU from the peer's host, port and both AE titles.
 */
package com.garberex.dicom.scu;

/**
 * Makes C-FIND clients.
 */
public class CFindSCUFactory {

    private CFindSCUFactory() {
    }

    public static MultiCFindSCU createMultiCFindSCU(String host, int port, String calledAET, String callingAET) {
        return new MultiCFindSCU(host, port, calledAET, callingAET);
    }
}
