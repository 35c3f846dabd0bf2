/*
 * Turns palette color pixel data into indexed images: the constructor expands the red, green and
 * blue lookup tables into byte tables with one entry per possible pixel value and builds an
 * IndexColorModel from them. readPixels then wraps the pixel values unchanged, so the color model
 * does the lookup when the image is drawn. The bits allocated value, 8 or 16, picks the table
 * size, the buffer type in readPixels and the type reported by getSupportedImageTypes, keeping all
 * three in step.
 */
package com.garberex.dicom.iioplugin.pixel.impl;

import com.garberex.dicom.data.LUT;
import com.garberex.dicom.data.PaletteColorLUT;
import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.pixel.PixelReader;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;

import javax.imageio.ImageTypeSpecifier;

/**
 * <code>PixelReader</code> for palette color images.
 * 
 */
public class PaletteColorPixelReader implements PixelReader {

  private byte[] redTable;

  private byte[] greenTable;

  private byte[] blueTable;

  private IndexColorModel indexColorModel;

  private int bitsAllocated;

  private int bitsStored;

  public PaletteColorPixelReader(PaletteColorLUT redLUT,
      PaletteColorLUT greenLUT, PaletteColorLUT blueLUT, int bitsAllocated,
      int bitsStored) {

    this.bitsAllocated = bitsAllocated;
    this.bitsStored = bitsStored;

    // 8 bits allocated gives 256 entry tables and 16 gives 65536; any other value fails here,
    // before any table is built.
    if (bitsAllocated == 8) {
      redTable = create8BitIndex(redLUT);
      greenTable = create8BitIndex(greenLUT);
      blueTable = create8BitIndex(blueLUT);
    } else if (bitsAllocated == 16) {
      redTable = create16BitIndex(redLUT);
      greenTable = create16BitIndex(greenLUT);
      blueTable = create16BitIndex(blueLUT);
    } else {
      throw new UnsupportedOperationException(
          "value of bits allocated not supported in PaletteColorPixelReader: "
              + bitsAllocated);
    }

    // The color model's size, 1 << bitsAllocated, equals the length of each table, for example 256
    // for 8 bits.
    indexColorModel = new IndexColorModel(bitsAllocated, 1 << bitsAllocated,
        redTable, greenTable, blueTable);
  }

  /**
   * Picks the table conversion from the LUT's entry size; only 8 and 16 bit entries are accepted,
   * and every accepted path returns 256 bytes.
   */
  private byte[] create8BitIndex(LUT lut) {
    if (lut.getNumberOfBits() == 8) {
      if (lut.isLut8bitsIn16bitsAllocated()) {
        // 8 bit table entries stored in 16 bit words
        return create8BitIndexFrom8BitLutWith16BitsAllocated(lut);
      } else {
        // pixel data is 8 bit, table is 8 bit
        return create8BitIndexFrom8BitLut(lut);
      }
    } else if (lut.getNumberOfBits() == 16) {
      // pixel data is 8 bit, table is 16 bit
      return create8BitIndexFrom16BitLut(lut);
    } else {
      throw new IllegalArgumentException(
          "illegal value for 3rd value of lut descriptor: "
              + lut.getNumberOfBits());
    }
  }

  private byte[] create8BitIndexFrom8BitLutWith16BitsAllocated(LUT lut) {
    byte[] index = new byte[256];
    for (int i = 0; i < index.length; i++) {
      // take the upper byte of each 16 bit entry
      index[i] = (byte) (lut.lookup(i) >> 8);
    }
    return index;
  }

  private byte[] create8BitIndexFrom8BitLut(LUT lut) {
    byte[] index = new byte[256];
    for (int i = 0; i < index.length; i++) {
      // The cast keeps the low 8 bits; a value of 200 becomes the byte -56, which IndexColorModel
      // reads back as the unsigned 200.
      index[i] = (byte) lut.lookup(i);
    }
    return index;
  }

  /**
   * Shifting right by 8 and casting keeps bits 8 to 15, for example a lookup of 0x12AB gives 0x12.
   */
  private byte[] create8BitIndexFrom16BitLut(LUT lut) {
    byte[] index = new byte[256];
    for (int i = 0; i < index.length; i++) {
      index[i] = (byte) (lut.lookup(i) >> 8);
    }
    return index;
  }

  /**
   * One entry for each 16 bit pixel value, each taken from the upper byte of the lookup result.
   */
  private byte[] create16BitIndex(LUT lut) {
    byte[] index = new byte[65536];
    for (int i = 0; i < index.length; i++) {
      index[i] = (byte) (lut.lookup(i) >> 8);
    }
    return index;
  }

  /**
   * {@inheritDoc}
   */
  public RenderableImage readPixels(PixelData pixelData, int width, int height)
      throws DicomImageException {
    if (bitsAllocated == 8) {
      DataBufferByte buffer;
      int offset;
      // A copy holds exactly the pixel bytes from the offset on, so the band offset becomes 0;
      // otherwise the caller's array is wrapped as is and the offset moves into the sample model,
      // so later writes to that array show in the image.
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
      return new RenderableImage(buffer, new PixelInterleavedSampleModel(
          DataBuffer.TYPE_BYTE, width, height, 1, width, new int[] { offset }),
          indexColorModel);
    } else if (bitsAllocated == 16) {
      // The layout comes from the color model itself, so it fits the pixel size the model was
      // built with.
      SampleModel sampleModel = indexColorModel.createCompatibleSampleModel(
          width, height);
      short[] shorts = readPixelsIntoUShortBuffer(pixelData, width, height);
      return new RenderableImage(new DataBufferUShort(shorts, shorts.length),
          sampleModel, indexColorModel);
    } else {
      throw new UnsupportedOperationException(
          "value of bits allocated not supported for palette color images: "
              + bitsAllocated);
    }
  }

  /**
   * {@inheritDoc}
   */
  public ImageTypeSpecifier[] getSupportedImageTypes() {
    // An indexed type takes tables of exactly 1 << bits entries, so only the one of the bits
    // allocated fits.
    return new ImageTypeSpecifier[] { bitsAllocated == 8 ?
        ImageTypeSpecifier.createIndexed(redTable, greenTable, blueTable, null,
            8, DataBuffer.TYPE_BYTE) :
        ImageTypeSpecifier.createIndexed(redTable, greenTable, blueTable, null,
            16, DataBuffer.TYPE_USHORT) };
  }

  /**
   * {@inheritDoc}
   */
  public void dispose() {
    // nothing to do
  }

  /**
   * Example of the masking: with bitsStored 12, byteShift is 28, so shifting the high byte left 28
   * and back unsigned keeps its low 4 bits, and bytes 0x34, 0xF2 give the pixel 0x0234.
   */
  private short[] readPixelsIntoUShortBuffer(PixelData pixelData, int width,
      int height) throws DicomImageException {
    // little endian 16 bit pixels; bits of the high byte above bitsStored are
    // masked out
    int byteShift = 32 - (bitsStored - 8);
    // The product is taken as a long so a large width times height cannot overflow; passing the
    // check also means width * height fits the int array size below.
    if (width < 0 || height < 0
        || 2L * width * height > pixelData.getLength()) {
      throw new DicomImageException("pixel data length " + pixelData.getLength()
          + " does not match image size " + width + "x" + height);
    }
    short[] outputShorts = new short[width * height];
    for (int i = 0; i < outputShorts.length; i++) {
      // keep only the stored bits of the high byte
      int b1 = (((pixelData.getByteValue(2 * i + 1) << byteShift) >>> byteShift));
      // interpret the low byte as unsigned
      int b0 = pixelData.getByteValue(2 * i) & 0xFF;
      // Sums reach at most 65535, which the short cast stores bit for bit in the unsigned buffer.
      outputShorts[i] = (short) ((b1 << 8) + b0);
    }
    return outputShorts;
  }
}
