package com.garberex.dicom.data;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

/**
 * The VOI LUT of an item of the VOI LUT Sequence (0028,3010).
 */
public class VoiLUT extends LUT {

    public VoiLUT(DicomObject lutItem, PixelRepresentation pixelRepresentation) throws DicomException {
        // LUT Descriptor (0028,3002), LUT Data (0028,3006)
        super(pixelRepresentation == PixelRepresentation.SIGNED, lutItem, 0x00283002, 0x00283006, -1);
    }
}
