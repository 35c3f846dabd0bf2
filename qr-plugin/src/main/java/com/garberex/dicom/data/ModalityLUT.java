package com.garberex.dicom.data;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

/**
 * The Modality LUT of an item of the Modality LUT Sequence (0028,3000).
 */
public class ModalityLUT extends LUT {

    public ModalityLUT(DicomObject lutItem, PixelRepresentation pixelRepresentation) throws DicomException {
        // LUT Descriptor (0028,3002), LUT Data (0028,3006)
        super(pixelRepresentation == PixelRepresentation.SIGNED, lutItem, 0x00283002, 0x00283006, -1);
    }
}
