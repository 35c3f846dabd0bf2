package com.garberex.dicom.iioplugin;

/**
 * Pixel data that cannot be read or decoded into an image.
 */
public class DicomImageException extends Exception {

	public DicomImageException(String message) {
		super(message);
	}

	public DicomImageException(String message, Throwable cause) {
		super(message, cause);
	}
}
