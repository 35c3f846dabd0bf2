/*
 * Wraps 8 bit YBR_FULL pixel data as an image whose color model uses a YCbCr ICC color space, so
 * samples stay as stored and conversion to RGB is left to that color space. The color space is
 * loaded once for the class from a profile resource; if that fails, readPixels throws and
 * getSupportedImageTypes returns an empty array. The planar configuration given at construction
 * picks an interleaved or banded layout in both methods.
 */
package com.garberex.dicom.iioplugin.pixel.impl;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.data.PhotometricInterpretation;
import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.data.PlanarConfiguration;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.pixel.PixelReader;
import com.garberex.log.JdtLogger;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BandedSampleModel;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;
import java.io.InputStream;

import javax.imageio.ImageTypeSpecifier;

/**
 * <code>PixelReader</code> for color by pixel and color by plane YBR_FULL
 * pixel data.
 * 
 */
public class YbrPixelReader implements PixelReader {

  private static final JdtLogger log = Jdt.getJdtLoggerFactory()
      .getJdtLogger(YbrPixelReader.class);

  private PlanarConfiguration planarConfiguration;

  private PhotometricInterpretation photometricInterpretation;

  /**
   * Stays null when the static block below cannot load the profile; each method that uses it
   * checks for null first.
   */
  private static ColorSpace COLOR_SPACE;

  static {
    try {
      // The profile is looked up next to this class, the stream is closed once the profile is
      // read, and any exception is logged and leaves COLOR_SPACE null.
      try (InputStream profile = YbrPixelReader.class.getResourceAsStream("YCC601.pf")) {
        COLOR_SPACE = new ICC_ColorSpace(ICC_Profile.getInstance(profile));
      }
    } catch (Exception e) {
      log.error("unable to load YCbCr ICC profile", e);
    }
  }

  public YbrPixelReader(PlanarConfiguration planarConfiguration,
      PhotometricInterpretation photometricInterpretation) {
    this.planarConfiguration = planarConfiguration;
    this.photometricInterpretation = photometricInterpretation;
  }

  /**
   * Reads the YBR pixel data. Only <code>YBR_FULL</code> is supported by this method.
   */
  public RenderableImage readPixels(PixelData pixelData, int width, int height)
      throws DicomImageException {
    // Both checks run before any buffer work, so an unsupported interpretation or a missing
    // profile fails without touching the pixel data.
    if (photometricInterpretation != PhotometricInterpretation.YBR_FULL) {
      throw new DicomImageException("unable to read YBR images with photometric interpretation <"
          + photometricInterpretation + ">");
    }
    if (COLOR_SPACE == null) {
      throw new DicomImageException("unable to read YBR image: ICC profile not found");
    }

    DataBufferByte dataBuffer;
    int offset;
    // A copy leaves band offsets based at 0; without it the caller's array is shared and its
    // offset is added to each band offset.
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

    SampleModel sampleModel = null;
    if (planarConfiguration == PlanarConfiguration.COLOR_BY_PIXEL) {
      // Three bytes per pixel in consecutive positions, with rows 3 * width bytes long.
      sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
          width, height, 3, 3 * width, new int[] {offset, offset + 1,
              offset + 2});
    } else if (planarConfiguration == PlanarConfiguration.COLOR_BY_PLANE) {
      int bandLength = width * height;
      // All three bands sit in bank 0, one plane apart; a 10x10 image puts the second band at
      // offset + 100 and the third at offset + 200.
      sampleModel = new BandedSampleModel(DataBuffer.TYPE_BYTE, width, height,
          width, new int[] {0, 0, 0}, new int[] {offset, offset + bandLength,
              offset + 2 * bandLength});
    }
    
    ColorModel colorModel = new ComponentColorModel(COLOR_SPACE, false, false,
        Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
    return new RenderableImage(dataBuffer, sampleModel, colorModel);
  }

  /**
   * {@inheritDoc}
   */
  public ImageTypeSpecifier[] getSupportedImageTypes() {
    if (COLOR_SPACE == null) {
      return new ImageTypeSpecifier[0];
    }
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
