/*
 * Builds a MultiCMoveSCU, passing on the peer's address, both AE titles, the move destination and
 * the SOP class UID.
 */
package com.garberex.dicom.scu;

/**
 * Makes C-MOVE clients.
 */
public class CMoveSCUFactory {

    private CMoveSCUFactory() {
    }

    public static MultiCMoveSCU createMultiCMoveSCU(String host, int port, String calledAET, String callingAET,
                                                    String moveDestinationAET, String sopClassUID) {
        return new MultiCMoveSCU(host, port, calledAET, callingAET, moveDestinationAET, sopClassUID);
    }
}
