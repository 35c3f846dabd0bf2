package com.garberex.dicom.iioplugin.pixel.impl;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.BufferedImageTools;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.pixel.PixelDecoder;
import com.garberex.log.JdtLogger;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Abstract class defining common behaviour for pixel decoders that use Java
 * ImageIO readers to do the actual decoding.
 * 
 */
public abstract class DispatchingPixelDecoder extends PixelDecoder {

  protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(
      DispatchingPixelDecoder.class);

  protected ImageReader imageReader;

  protected String readerClassName;

  /**
   * Creates a new <code>DispatchingPixelDecoder</code>.
   * 
   * @param mimeType
   *          the mime type to set the correct imagereader, for example
   *          "image/jpeg".
   * @param readerClassName
   *          the name of the class of the image reader that has to be used. If
   *          null, the first imagereader is used. If no correct imagereader is
   *          found, pixel data can not be read.
   */
  public DispatchingPixelDecoder(String mimeType, String readerClassName) {
    // This decoder uses no PixelReader; the ImageIO reader produces the finished image itself.
    super(null);

    this.readerClassName = readerClassName;
    // Takes the first reader registered for the MIME type when readerClassName is null, or else
    // the first whose class name equals readerClassName. If none matches, imageReader stays null
    // and readPixels fails with "codec not found".
    Iterator iterator = ImageIO.getImageReadersByMIMEType(mimeType);
    while (iterator.hasNext()) {
      ImageReader mimeImageReader = (ImageReader) iterator.next();
      if (readerClassName == null
          || (readerClassName.equals(mimeImageReader.getClass().getName()))) {
        imageReader = mimeImageReader;
        break;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public RenderableImage readPixels(PixelData pixelData, int width, int height)
      throws DicomImageException {
    if (imageReader != null) {
      log.info(this.getClass().getName() + " will use ImageReader "
          + imageReader.getClass().getName());
      try {
        // The stream covers only the offset..offset+length slice of the byte array, not the whole
        // array.
        ByteArrayInputStream bin = new ByteArrayInputStream(pixelData
            .getPixelBytes(), pixelData.getOffset(), pixelData.getLength());
        MemoryCacheImageInputStream imageInputStream = new MemoryCacheImageInputStream(
            bin);
        // The same reader is reused for every call; setInput replaces the input of the previous
        // call.
        imageReader.setInput(imageInputStream);
        ImageReadParam param = imageReader.getDefaultReadParam();
        // Only image index 0 of the stream is decoded.
        BufferedImage decodedImage = imageReader.read(0, param);
        return BufferedImageTools.toRenderableImage(decodedImage);
      } catch (IOException e) {
        throw new DicomImageException("error decompressing pixel data", e);
      }
    } else {
      throw new DicomImageException("codec not found: " + readerClassName);
    }
  }

  /**
   * {@inheritDoc}
   */
  public ImageTypeSpecifier[] getSupportedImageTypes() {
    if (imageReader != null) {
      try {
        List imageTypeSpecifiers = new ArrayList();
        // Reports the types of image 0 for whatever input the reader currently holds. An
        // IOException is logged and yields an empty array.
        Iterator it = imageReader.getImageTypes(0);
        while (it.hasNext()) {
          imageTypeSpecifiers.add(it.next());
        }
        return (ImageTypeSpecifier[]) (ImageTypeSpecifier[]) imageTypeSpecifiers
            .toArray(new ImageTypeSpecifier[imageTypeSpecifiers.size()]);
      } catch (IOException e) {
        log.warn("error getting imagetypes: " + e.getMessage());
      }
    }
    return new ImageTypeSpecifier[0];
  }

  /**
   * {@inheritDoc}
   */
  public void dispose() {
    if (imageReader != null) {
      imageReader.dispose();
    }
  }
}
