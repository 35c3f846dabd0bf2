/*
 * Runs a C-MOVE over a stored pixelmed association and reports each step to the registered
 * listeners as a text event. associate opens and keeps the association, and executeMove issues the
 * move on it, turning a non-zero final status into an SCUException. release then ends the
 * association, so the calls must come in that order. createAssociationRequest does nothing.
 */
package com.garberex.dicom.scu;

import com.garberex.dicom.DicomObject;
import com.pixelmed.network.Association;
import com.pixelmed.network.MoveSOPClassSCU;

import java.util.ArrayList;
import java.util.List;

/**
 * A C-MOVE client over libpixelmed-java: asks the peer to send what the identifier names to the
 * move destination, and returns when the peer reports the move finished.
 */
public class MultiCMoveSCU {

    private final String host;
    private final int port;
    private final String calledAET;
    private final String callingAET;
    private final String moveDestinationAET;
    private final String sopClassUID;
    private final List<SCUProgressListener> listeners = new ArrayList<>();
    /**
     * Null until associate succeeds, and set back to null by release even when releasing fails.
     */
    private Association association;

    MultiCMoveSCU(String host, int port, String calledAET, String callingAET, String moveDestinationAET, String sopClassUID) {
        this.host = host;
        this.port = port;
        this.calledAET = calledAET;
        this.callingAET = callingAET;
        this.moveDestinationAET = moveDestinationAET;
        this.sopClassUID = sopClassUID;
    }

    public void addSCUProgressListener(SCUProgressListener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners are told in the order they were added, and each gets its own event for the same
     * message.
     */
    private void progress(String message) {
        listeners.forEach(listener -> listener.progress(new SCUProgressEvent(message)));
    }

    /**
     * The request is made in associate.
     */
    public void createAssociationRequest() {
    }

    public AssociationResult associate() {
        try {
            association = MoveSOPClassSCU.getSuitableAssociation(host, port, calledAET, callingAET, sopClassUID);
            progress("Association accepted by " + calledAET);
            return new AssociationResult(true);
        } catch (Exception e) {
            progress("Association refused: " + e.getMessage());
            return new AssociationResult(false);
        }
    }

    public void executeMove(DicomObject identifier) throws SCUException {
        try {
            progress("C-MOVE to " + moveDestinationAET);
            // The constructor carries out the whole C-MOVE on the open association, so the status
            // read next is the peer's final one.
            MoveSOPClassSCU move = new MoveSOPClassSCU(association, moveDestinationAET, sopClassUID, identifier.getAttributeList());
            progress("C-MOVE finished with status 0x" + Integer.toHexString(move.getStatus()));
            // Any non-zero status fails the call, e.g. 0xb000 gives "C-MOVE failed with status
            // 0xb000"; this SCUException passes straight out, since the catch below does not list
            // it.
            if (move.getStatus() != 0) {
                throw new SCUException("C-MOVE failed with status 0x" + Integer.toHexString(move.getStatus()), null);
            }
        } catch (com.pixelmed.network.DicomNetworkException | com.pixelmed.dicom.DicomException | java.io.IOException e) {
            throw new SCUException("C-MOVE failed: " + e.getMessage(), e);
        }
    }

    public void release() throws SCUException {
        if (association != null) {
            try {
                association.release();
            } catch (com.pixelmed.network.DicomNetworkException e) {
                throw new SCUException("Release failed: " + e.getMessage(), e);
            } finally {
                association = null;
            }
        }
    }
}
