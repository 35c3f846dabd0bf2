package com.garberex.dicom.iioplugin.pixel;

import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.RenderableImage;

import javax.imageio.ImageTypeSpecifier;

/**
 * Turns the pixel data of one frame into an image.
 */
public interface PixelReader {

  RenderableImage readPixels(PixelData pixelData, int width, int height) throws DicomImageException;

  ImageTypeSpecifier[] getSupportedImageTypes();

  void dispose();
}
