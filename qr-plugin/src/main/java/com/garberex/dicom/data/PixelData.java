/*
 * Holds pixel bytes as a window of offset and length over a byte array, along with a flag for
 * whether the pixel data should be copied. Indexed reads are shifted by offset, and toByteArray
 * copies the window out unless it spans the whole array.
 */
package com.garberex.dicom.data;

public class PixelData {

    boolean shouldCopyPixelData;
    byte[] pixelBytes;
    int offset;
    int length;

    /**
     * Uses the whole array as the window.
     */
    public PixelData(boolean shouldCopyPixelData, byte[] pixelBytes) {
        this(shouldCopyPixelData, pixelBytes, 0, pixelBytes.length);
    }

    public PixelData(boolean shouldCopyPixelData, byte[] pixelBytes, int offset, int length) {
        this.shouldCopyPixelData = shouldCopyPixelData;
        this.pixelBytes = pixelBytes;
        this.offset = offset;
        this.length = length;
    }

    public byte[] getPixelBytes() {
        return pixelBytes;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }
    
    /**
     * index counts from the window start, so it is shifted by offset before reading the array.
     */
    public byte getByteValue(int index) {
        return pixelBytes[index + offset];
    }

    public byte[] toByteArray() {
        // When the window covers the whole array, the array itself is returned and no copy is
        // made.
        if (offset == 0 && length == pixelBytes.length) {
            return pixelBytes;
        }
        byte[] bytes = new byte[length];
        System.arraycopy(pixelBytes, offset, bytes, 0, length);
        return bytes;
    }

	public boolean isShouldCopyPixelData() {
		return shouldCopyPixelData;
	}
    
}
