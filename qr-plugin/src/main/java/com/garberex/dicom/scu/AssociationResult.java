package com.garberex.dicom.scu;

/**
 * Whether the peer accepted the association.
 */
public class AssociationResult {

    private final boolean accepted;

    AssociationResult(boolean accepted) {
        this.accepted = accepted;
    }

    public boolean isAccepted() {
        return accepted;
    }
}
