package com.garberex.dicom.iioplugin.transform.impl;

import com.garberex.dicom.data.Overlay;

import java.awt.image.WritableRaster;

/**
 * Burns an overlay plane into an image: each pixel under a set overlay bit takes a value.
 */
public class OverlayTransformation {

	private final Overlay overlay;

	public OverlayTransformation(Overlay overlay) {
		this.overlay = overlay;
	}

	/**
	 * Sets every band of each pixel under a set bit to the value, in place, and returns the
	 * raster; overlay pixels outside the raster are left out.
	 */
	public WritableRaster transform(WritableRaster raster, int value) {
		for (int row = 0; row < overlay.rows; row++) {
			for (int column = 0; column < overlay.columns; column++) {
				int bit = row * overlay.columns + column;
				int x = overlay.originColumn - 1 + column;
				int y = overlay.originRow - 1 + row;
				if ((overlay.data[bit >> 3] >> (bit & 7) & 1) != 0 && x >= 0 && y >= 0
						&& x < raster.getWidth() && y < raster.getHeight()) {
					for (int band = 0; band < raster.getNumBands(); band++) {
						raster.setSample(x, y, band, value);
					}
				}
			}
		}
		return raster;
	}
}
