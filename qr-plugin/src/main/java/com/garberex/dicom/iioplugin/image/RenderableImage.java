package com.garberex.dicom.iioplugin.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;

/**
 * An image over pixel data as it is stored: the data buffer, how its samples are laid out, and
 * what they mean.
 */
public class RenderableImage extends BufferedImage {

	public RenderableImage(DataBuffer dataBuffer, SampleModel sampleModel, ColorModel colorModel) {
		super(colorModel, Raster.createWritableRaster(sampleModel, dataBuffer, null), false, null);
	}

	public RenderableImage(DataBuffer dataBuffer, SampleModel sampleModel, GrayscaleIndex index) {
		this(dataBuffer, sampleModel, index.toColorModel());
	}
}
