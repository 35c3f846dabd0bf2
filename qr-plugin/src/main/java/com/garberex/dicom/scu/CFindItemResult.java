package com.garberex.dicom.scu;

import com.garberex.dicom.DicomObject;

/**
 * The identifier of one pending C-FIND response.
 */
public class CFindItemResult {

    private final DicomObject dataset;

    CFindItemResult(DicomObject dataset) {
        this.dataset = dataset;
    }

    public DicomObject getDataset() {
        return dataset;
    }
}
