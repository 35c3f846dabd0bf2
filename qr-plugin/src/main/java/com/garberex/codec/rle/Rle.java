package com.garberex.codec.rle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes one frame of DICOM RLE Lossless pixel data (PS3.5 Annex G): a header of 16 unsigned
 * 32-bit little-endian words (the number of segments, then each segment's offset), and byte
 * segments each compressed with PackBits. The segments are the bytes of each sample, most
 * significant first: 1 or 3 samples of 1, 2 or 4 bytes. The frame comes back as native pixel data:
 * little endian, color by pixel.
 */
public class Rle {

	private int width;
	private int height;

	public void setDimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		in.transferTo(all);
		byte[] data = all.toByteArray();
		if (data.length < 64) {
			throw new IOException("RLE header missing");
		}
		int segments = readInt(data, 0);
		if (segments < 1 || segments > 15) {
			throw new IOException("illegal number of RLE segments: " + segments);
		}
		int bytesPerSample = segments % 3 == 0 ? segments / 3 : segments;
		int samples = segments / bytesPerSample;
		int pixels = width * height;
		byte[] frame = new byte[pixels * segments];
		for (int s = 0; s < segments; s++) {
			int start = readInt(data, 4 + 4 * s);
			int end = s + 1 < segments ? readInt(data, 8 + 4 * s) : data.length;
			// segment s holds byte (s % bytesPerSample) of sample (s / bytesPerSample), most
			// significant first, for every pixel
			int sampleOffset = s / bytesPerSample * bytesPerSample + bytesPerSample - 1 - s % bytesPerSample;
			decodeSegment(data, start, end, frame, sampleOffset, segments, pixels);
		}
		return frame;
	}

	private static int readInt(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	/**
	 * PackBits: a byte n of 0 to 127 copies the next n + 1 bytes, -1 to -127 repeats the next byte
	 * 1 - n times, -128 does nothing.
	 */
	private static void decodeSegment(byte[] data, int pos, int end, byte[] frame, int offset, int stride, int pixels)
			throws IOException {
		int pixel = 0;
		try {
			while (pixel < pixels && pos < end) {
				int n = data[pos++];
				if (n >= 0) {
					for (int i = 0; i <= n && pixel < pixels; i++) {
						frame[offset + stride * pixel++] = data[pos++];
					}
				} else if (n != -128) {
					byte value = data[pos++];
					for (int i = 0; i <= -n && pixel < pixels; i++) {
						frame[offset + stride * pixel++] = value;
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IOException("RLE segment ends early", e);
		}
		if (pixel < pixels) {
			throw new IOException("RLE segment too short: " + pixel + " of " + pixels + " pixels");
		}
	}
}
