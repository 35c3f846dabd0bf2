/*
 * Builds 8 bit unsigned grayscale images with one band and a GrayscaleIndex(8) color model, either
 * from PixelData in readPixels or from an existing byte DataBuffer in createImage. Both use the
 * same layout of one byte per pixel and width bytes per row.
 */
package com.garberex.dicom.iioplugin.pixel.impl;

import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.pixel.ImageCreator;
import com.garberex.dicom.iioplugin.pixel.PixelReader;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;

import javax.imageio.ImageTypeSpecifier;

/**
 * <code>PixelReader</code> for unsigned, single byte grayscale images. This
 * class is also an ImageCreator, which wraps a DataBuffer of type byte into an
 * image.
 * 
 */
public class SingleByteUnsignedGrayscalePixelReader implements PixelReader,
    ImageCreator {

  /**
   * {@inheritDoc}
   */
  public RenderableImage readPixels(PixelData pixelData, int width, int height) {
    DataBufferByte buffer;
    int offset;
    // A copy starts at index 0, so the band offset is 0; without one, the caller's array is shared
    // and the pixel data offset becomes the band offset, so later writes to that array show in the
    // image.
    if (pixelData.isShouldCopyPixelData()) {
      byte[] pixelDataCopy = new byte[pixelData.getLength()];
      System.arraycopy(pixelData.getPixelBytes(), pixelData.getOffset(),
          pixelDataCopy, 0, pixelDataCopy.length);
      buffer = new DataBufferByte(pixelDataCopy, pixelDataCopy.length);
      offset = 0;
    } else {
      buffer = new DataBufferByte(pixelData.getPixelBytes(), pixelData
          .getLength());
      offset = pixelData.getOffset();
    }

    RenderableImage renderableImage = new RenderableImage(buffer,
        new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, 1,
            width, new int[] {offset}), new GrayscaleIndex(8));
    return renderableImage;
  }

  /* (non-Javadoc)
   * @see com.garberex.dicom.iioplugin.pixel.ImageCreator#createImage(java.awt.image.DataBuffer, int, int)
   */
  public RenderableImage createImage(DataBuffer dataBuffer, int width,
      int height) throws DicomImageException {

    // Only byte buffers fit the byte sample model built below; other types are rejected rather
    // than converted.
    if (dataBuffer.getDataType() != DataBuffer.TYPE_BYTE) {
      throw new DicomImageException("expecting a DataBuffer of type BYTE");
    }
    // The band offset is fixed at 0, so the buffer's first element must be the top left pixel.
    RenderableImage renderableImage = new RenderableImage(dataBuffer,
        new PixelInterleavedSampleModel(dataBuffer.getDataType(), width, height,
            1, width, new int[] {0}), new GrayscaleIndex(8));
    return renderableImage;
  }

  /**
   * {@inheritDoc}
   */
  public ImageTypeSpecifier[] getSupportedImageTypes() {
    return new ImageTypeSpecifier[] {ImageTypeSpecifier.createGrayscale(8,
        DataBuffer.TYPE_BYTE, false)};
  }

  /**
   * {@inheritDoc}
   */
  public void dispose() {
    // nothing to do
  }
}
