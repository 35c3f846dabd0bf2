package com.garberex.dicom.iioplugin.pixel;

import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.RenderableImage;

import javax.imageio.ImageTypeSpecifier;

/**
 * A <code>PixelReader</code> for encoded pixel data: it decodes a frame and hands the decoded
 * pixels on to the <code>PixelReader</code> that it wraps.
 */
public abstract class PixelDecoder implements PixelReader {

  protected PixelReader pixelReader;

  protected PixelDecoder(PixelReader pixelReader) {
    this.pixelReader = pixelReader;
  }

  public abstract RenderableImage readPixels(PixelData pixelData, int width, int height)
      throws DicomImageException;

  /**
   * {@inheritDoc}
   */
  public ImageTypeSpecifier[] getSupportedImageTypes() {
    return pixelReader.getSupportedImageTypes();
  }

  /**
   * {@inheritDoc}
   */
  public void dispose() {
    pixelReader.dispose();
  }
}
