package com.garberex.dicom.iioplugin.image;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.iioplugin.transform.impl.OverlayTransformation;
import com.garberex.log.JdtLogger;

import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class BufferedImageTools {

	protected static JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(
			BufferedImageTools.class);

	/**
	 * Converts to RenderableImage to keep the original pixel data See also
	 * {@link #createImageFromGray(BufferedImage)}
	 */
	public static RenderableImage toRenderableImage(BufferedImage img) {
		// this might not work for certain BufferedImages due to fact that we
		// want to keep the pixel data intact
		ColorSpace colorspace = img.getColorModel().getColorSpace();
		// Only gray color spaces are rebuilt around a GrayscaleIndex; every other image keeps its
		// own sample model and color model.
		if (colorspace.getType() == ColorSpace.TYPE_GRAY)
			return createImageFromGray(img);

		return createImageNoConversion(img);
	}

	private static RenderableImage createImageNoConversion(BufferedImage img) {
		RenderableImage image = new RenderableImage(img.getData()
				.getDataBuffer(), img.getSampleModel(), img.getColorModel());
		return image;
	}

	/**
	 * Convert bufferedimage in gray mode with GrayScaleIndex colormode
	 */
	private static RenderableImage createImageFromGray(BufferedImage img) {
		// Bits stored comes from the size of the first color component, so the index covers
		// exactly that many bits.
		int bitsStored = img.getColorModel().getComponentSize(0);
		int dataType = img.getColorModel().getTransferType();

		DataBuffer dataBuffer = img.getData().getDataBuffer();
		SampleModel sampleModel = img.getSampleModel();
		final GrayscaleIndex index;
		// Signed shorts are moved into the unsigned range by adding half the range: for 12 bits
		// the offset is 2048, so -2048 becomes 0 and 2047 becomes 4095; for 16 bits the short
		// overflows, and read back as unsigned it still gives 0 to 65535.
		if (dataType == DataBuffer.TYPE_SHORT) {
			// BufferedImage forces this to be signed
			int offset = 1 << (bitsStored - 1);
			index = new GrayscaleIndex(bitsStored, offset);
			// no way to create a signed image => hack
			// workaround for lack of signed shorts in java
			short data[] = ((DataBufferShort) dataBuffer).getData();
			// iterate over samples and add offset
			for (int i = 0; i < data.length; i++)
				data[i] += offset;
			// The shifted values are reinterpreted as unsigned, with one band, pixel stride 1,
			// scanline stride equal to the width and band offset 0.
			dataBuffer = new DataBufferUShort(data, data.length);
			// update sample model
			sampleModel = new PixelInterleavedSampleModel(
					DataBuffer.TYPE_USHORT, sampleModel.getWidth(),
					sampleModel.getHeight(), 1, sampleModel.getWidth(),
					new int[] { 0 });
		} else {
			index = new GrayscaleIndex(bitsStored);
		}

		ColorModel colorModel = index.toColorModel();
		// The index is used only if it accepts both the raster and the sample model; otherwise the
		// unconverted input image is returned, not the shifted data.
		boolean compatible = colorModel.isCompatibleRaster(Raster
				.createWritableRaster(sampleModel, dataBuffer, new Point(0, 0)));
		compatible &= colorModel.isCompatibleSampleModel(sampleModel);
		if (compatible) {
			log.info("converted colormodel to " + bitsStored
					+ " bit GrayscaleIndex");
			RenderableImage image = new RenderableImage(dataBuffer,
					sampleModel, index);
			return image;
		} else {
			log
					.info(bitsStored
							+ " bit GrayscaleIndex not compatible with input image, leaving as is");
			return createImageNoConversion(img);
		}
	}

	/**
	 * Spots if whole image is monochrome in the sense that r==g==b for every
	 * pixel
	 */
	public static boolean isGrayImage(BufferedImage src) {
		int width = src.getWidth();
		int height = src.getHeight();

		// Stops at the first non-gray pixel; an image with zero width or height counts as gray.
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				int pixel = src.getRGB(i, j);
				boolean isGray = isGrayPixel(pixel);
				if (!isGray)
					return false;
			}
		}
		return true;
	}

	private static boolean isGrayPixel(int pixel) {
		// getRGB gives packed ARGB, so bits 16-23 are red, 8-15 green and 0-7 blue; alpha is
		// ignored.
		int r = (pixel & 0xff0000) >> 16;
		int g = (pixel & 0xff00) >> 8;
		int b = (pixel & 0xff);
		return (r == g && g == b);
	}

	public void applyOverlayTransformations(WritableRaster data,
			OverlayTransformation[] overlays) {
		// Any failure is logged and swallowed, and the overlays after the failing one are not
		// applied.
		try {
			for (OverlayTransformation ot : overlays) {
				data = ot.transform(data, 0xff);
			}

		} catch (Throwable t) {
			log.warn("Exception while applying overlays", t);
		}
	}

}
