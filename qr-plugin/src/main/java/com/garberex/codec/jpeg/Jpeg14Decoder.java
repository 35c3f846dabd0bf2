package com.garberex.codec.jpeg;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes lossless JPEG (process 14) into native pixel data, handing the decoding on to the
 * "jpeg-lossless" ImageIO reader of Debian's libpixelmed-imageio-java.
 */
public class Jpeg14Decoder {

	/**
	 * The samples color by pixel: one byte each up to 8 bits per sample, else two, little endian.
	 */
	public byte[] decode(byte[] jpeg) throws IOException {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg-lossless");
		if (!readers.hasNext()) {
			throw new IOException("no lossless JPEG reader");
		}
		ImageReader reader = readers.next();
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(jpeg))) {
			reader.setInput(in);
			BufferedImage image = reader.read(0);
			Raster raster = image.getRaster();
			int[] samples = raster.getPixels(0, 0, raster.getWidth(), raster.getHeight(), (int[]) null);
			boolean twoBytes = raster.getSampleModel().getSampleSize(0) > 8;
			byte[] decoded = new byte[samples.length * (twoBytes ? 2 : 1)];
			for (int i = 0; i < samples.length; i++) {
				if (twoBytes) {
					decoded[2 * i] = (byte) samples[i];
					decoded[2 * i + 1] = (byte) (samples[i] >> 8);
				} else {
					decoded[i] = (byte) samples[i];
				}
			}
			return decoded;
		} finally {
			reader.dispose();
		}
	}
}
