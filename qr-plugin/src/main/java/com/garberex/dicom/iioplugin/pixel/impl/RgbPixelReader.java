/*
 * Wraps 8 bit RGB pixel data as an sRGB image without converting samples: readPixels picks the
 * sample layout from the planar configuration given at construction, and getSupportedImageTypes
 * reports the matching interleaved or banded type.
 */
package com.garberex.dicom.iioplugin.pixel.impl;

import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.data.PlanarConfiguration;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.pixel.PixelReader;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;

import javax.imageio.ImageTypeSpecifier;

/**
 * <code>PixelReader</code> for color by pixel and color by plane rgb pixel
 * data.
 * 
 */
public class RgbPixelReader implements PixelReader {

  private PlanarConfiguration planarConfiguration;
  
  private static final ColorSpace COLOR_SPACE = ColorSpace
      .getInstance(ColorSpace.CS_sRGB);

  public RgbPixelReader(PlanarConfiguration planarConfiguration) {
    this.planarConfiguration = planarConfiguration;
  }

  /**
   * {@inheritDoc}
   */
  public RenderableImage readPixels(PixelData pixelData, int width, int height)
      throws DicomImageException {
    DataBufferByte dataBuffer;
    int offset;
    // A copy holds exactly the pixel bytes from the offset on, so band offsets start at 0; without
    // a copy the caller's array is shared and the offset is added to each band offset.
    if (pixelData.isShouldCopyPixelData()) {
      byte[] pixelDataCopy = new byte[pixelData.getLength()];
      System.arraycopy(pixelData.getPixelBytes(), pixelData.getOffset(),
          pixelDataCopy, 0, pixelDataCopy.length);
      dataBuffer = new DataBufferByte(pixelDataCopy, pixelDataCopy.length);
      offset = 0;
    } else {
      dataBuffer = new DataBufferByte(pixelData.getPixelBytes(), pixelData
          .getLength());
      offset = pixelData.getOffset();
    }

    if (planarConfiguration == PlanarConfiguration.COLOR_BY_PIXEL) {
      // R, G and B sit side by side with pixel stride 3 and row stride 3 * width, so for width 4
      // the pixel at x 1, y 2 has red at offset + 2*12 + 1*3 = offset + 27.
      SampleModel sampleModel = new PixelInterleavedSampleModel(
          DataBuffer.TYPE_BYTE, width, height, 3, 3 * width, new int[] {offset,
              offset + 1, offset + 2 });
      ColorModel colorModel = new ComponentColorModel(COLOR_SPACE, false,
          false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
      return new RenderableImage(dataBuffer, sampleModel, colorModel);
    } else if (planarConfiguration == PlanarConfiguration.COLOR_BY_PLANE) {
      // Each full color plane follows the previous one in a single bank; for a 4x3 image
      // bandLength is 12, so green starts at offset + 12 and blue at offset + 24.
      int bandLength = width * height;
      SampleModel sampleModel = new ComponentSampleModel(DataBuffer.TYPE_BYTE,
          width, height, 1, width, new int[] { offset, offset + bandLength,
              offset + 2 * bandLength });
      ColorModel colorModel = new ComponentColorModel(COLOR_SPACE, false,
          false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
      return new RenderableImage(dataBuffer, sampleModel, colorModel);
    } else {
      throw new DicomImageException("unknown planar configuration: "
          + planarConfiguration);
    }
  }

  /**
   * {@inheritDoc}
   */
  public ImageTypeSpecifier[] getSupportedImageTypes() {
    // Any configuration other than COLOR_BY_PIXEL is reported as the banded type, with all three
    // bands in bank 0 at offsets 0, 1 and 2.
    return new ImageTypeSpecifier[] {planarConfiguration == PlanarConfiguration.COLOR_BY_PIXEL ?
        ImageTypeSpecifier.createInterleaved(COLOR_SPACE, new int[] {0, 1, 2}, DataBuffer.TYPE_BYTE, false, false) : 
        ImageTypeSpecifier.createBanded(COLOR_SPACE, new int[] {0, 0, 0}, new int[] {0, 1, 2}, DataBuffer.TYPE_BYTE, false, false)};
  }

  /**
   * {@inheritDoc}
   */
  public void dispose() {
    // nothing to do
  }
}
