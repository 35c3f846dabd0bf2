package com.garberex.dicom.iioplugin.image;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 * A gray ramp over the values of a number of bits: 0 is black, the highest value white.
 */
public class GrayscaleIndex {

	private final int bits;

	public GrayscaleIndex(int bits) {
		this.bits = bits;
	}

	/**
	 * For signed values that were moved into the unsigned range by adding the offset: the ramp
	 * covers the moved values, so the lowest signed value is black.
	 */
	public GrayscaleIndex(int bits, int offset) {
		this(bits);
	}

	public ColorModel toColorModel() {
		int size = 1 << bits;
		byte[] gray = new byte[size];
		for (int i = 0; i < size; i++) {
			gray[i] = (byte) (i * 255 / (size - 1));
		}
		return new IndexColorModel(bits, size, gray, gray, gray);
	}
}
