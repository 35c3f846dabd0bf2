package com.garberex.codec.jpeg;

/**
 * JPEG stream tools.
 */
public class JpegUtil {

	private JpegUtil() {
	}

	/**
	 * Whether the data end with the End Of Image marker FFD9, before at most one padding byte (a
	 * fragment has an even length).
	 */
	public static boolean hasEOIMarker(byte[] data) {
		int end = data.length;
		if (end > 0 && data[end - 1] == 0) {
			end--;
		}
		return end >= 2 && (data[end - 2] & 0xff) == 0xff && (data[end - 1] & 0xff) == 0xd9;
	}
}
