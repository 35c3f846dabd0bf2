/*
 * Decodes lossless JPEG pixel data into raw sample bytes with Jpeg14Decoder, then hands those
 * bytes to the PixelReader given at construction, which builds the image; this class only unpacks
 * and the reader chooses the layout.
 */
package com.garberex.dicom.iioplugin.pixel.impl;

import com.garberex.codec.jpeg.Jpeg14Decoder;
import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.pixel.PixelDecoder;
import com.garberex.dicom.iioplugin.pixel.PixelReader;

import java.io.IOException;

/**
 * <code>PixelDecoder</code> for untranscoded lossless JPEG pixel data.
 * 
 */
public class LosslessJpegPixelDecoder extends PixelDecoder {

  public LosslessJpegPixelDecoder(PixelReader pixelReader) {
    super(pixelReader);
  }

  /* (non-Javadoc)
   * @see com.garberex.dicom.iioplugin.pixel.PixelDecoder#readPixels(com.garberex.dicom.data.PixelData, int, int)
   */
  public RenderableImage readPixels(PixelData pixelData, int width, int height) throws DicomImageException {
    try {
      Jpeg14Decoder jpeg14Decoder = new Jpeg14Decoder();
      byte[] decodedPixels = jpeg14Decoder.decode(pixelData.toByteArray());
      // The decoded array is wrapped whole, from offset 0 for its full length, so the reader sees
      // only decoded samples.
      return pixelReader.readPixels(new PixelData(false, decodedPixels, 0, decodedPixels.length), width, height);
    } catch (IOException e) {
      throw new DicomImageException("unable to decode lossless jpeg pixel data", e);
    }
  }
}
