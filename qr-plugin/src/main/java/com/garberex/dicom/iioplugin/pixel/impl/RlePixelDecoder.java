/*
 * Decompresses RLE encoded pixel data with the Rle codec and passes the raw bytes to the
 * PixelReader given at construction, which builds the image.
 */
package com.garberex.dicom.iioplugin.pixel.impl;

import com.garberex.codec.rle.Rle;
import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.pixel.PixelDecoder;
import com.garberex.dicom.iioplugin.pixel.PixelReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * <code>PixelDecoder</code> for RLE encoded pixel data.
 * 
 */
public class RlePixelDecoder extends PixelDecoder {

  public RlePixelDecoder(PixelReader pixelReader) {
    super(pixelReader);
  }

  /* (non-Javadoc)
   * @see com.garberex.dicom.iioplugin.pixel.PixelDecoder#readPixels(com.garberex.dicom.data.PixelData, int, int)
   */
  public RenderableImage readPixels(PixelData pixelData, int width, int height) throws DicomImageException {
    try {
      Rle rle = new Rle();
      // The codec is told the image size before reading, since read receives only the encoded
      // stream.
      rle.setDimension(width, height);
      
      // Only the pixelData slice from its offset for its length is read, not the whole backing
      // array; the decoded array is then wrapped whole from offset 0.
      byte[] decodedPixels = rle.read(new ByteArrayInputStream(
          pixelData.getPixelBytes(), pixelData.getOffset(), pixelData.getLength()));
      return pixelReader.readPixels(new PixelData(false, decodedPixels, 0, decodedPixels.length), width, height);
    } catch (IOException e) {
      throw new DicomImageException("unable to decode lossless rle pixel data", e);
    }
  }
}
