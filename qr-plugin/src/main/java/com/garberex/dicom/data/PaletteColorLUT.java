package com.garberex.dicom.data;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

/**
 * The red, green or blue Palette Color Lookup Table of an image, plain or segmented.
 */
public class PaletteColorLUT extends LUT {

    public PaletteColorLUT(PixelRepresentation pixelRepresentation, DicomObject image, int lutDescriptorTag,
            int lutDataTag, int segmentedLutDataTag) throws DicomException {
        super(pixelRepresentation == PixelRepresentation.SIGNED, image, lutDescriptorTag, lutDataTag,
                segmentedLutDataTag);
    }
}
