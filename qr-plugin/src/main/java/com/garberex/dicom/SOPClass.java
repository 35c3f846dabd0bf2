/*
 * Gives the Study Root Query/Retrieve C-MOVE SOP class UID, taken from libpixelmed-java's
 * constant.
 */
package com.garberex.dicom;

/**
 * SOP class UIDs.
 */
public class SOPClass {

    public static final String StudyRootQueryRetrieveInformationModelMOVEUID =
            com.pixelmed.dicom.SOPClass.StudyRootQueryRetrieveInformationModelMove;

    private SOPClass() {
    }
}
