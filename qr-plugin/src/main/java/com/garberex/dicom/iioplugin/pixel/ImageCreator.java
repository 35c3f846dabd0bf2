package com.garberex.dicom.iioplugin.pixel;

import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.RenderableImage;

import java.awt.image.DataBuffer;

/**
 * Wraps a data buffer of decoded pixels into an image.
 */
public interface ImageCreator {

  RenderableImage createImage(DataBuffer dataBuffer, int width, int height) throws DicomImageException;
}
