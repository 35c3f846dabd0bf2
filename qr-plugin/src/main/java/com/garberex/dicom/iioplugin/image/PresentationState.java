package com.garberex.dicom.iioplugin.image;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.data.DataTools;
import com.garberex.dicom.data.LUT;
import com.garberex.dicom.data.ModalityLUT;
import com.garberex.dicom.data.PixelRepresentation;
import com.garberex.dicom.data.VoiLUT;

/**
 * A Grayscale Softcopy Presentation State: the rescale or Modality LUT, and the window or VOI LUT
 * of its first Softcopy VOI LUT Sequence (0028,3110) item, that it applies to an image. Each
 * getter gives null when the presentation state has none.
 */
public class PresentationState {

	private DicomObject presentationState;

	public PresentationState(DicomObject presentationState) {
		this.presentationState = presentationState;
	}

	public Double getRescaleSlope() throws DicomException {
		return DataTools.toDouble(presentationState.getString(0x00281053, 0));
	}

	public Double getRescaleIntercept() throws DicomException {
		return DataTools.toDouble(presentationState.getString(0x00281052, 0));
	}

	public LUT getModalityLUT(PixelRepresentation pixelRepresentation) throws DicomException {
		DicomObject item = (DicomObject) presentationState.get(0x00283000);
		return item == null ? null : new ModalityLUT(item, pixelRepresentation);
	}

	private DicomObject getSoftcopyVoiLut() {
		return (DicomObject) presentationState.get(0x00283110);
	}

	public Double getWindowCenter() throws DicomException {
		DicomObject voi = getSoftcopyVoiLut();
		return voi == null ? null : DataTools.toDouble(voi.getString(0x00281050, 0));
	}

	public Double getWindowWidth() throws DicomException {
		DicomObject voi = getSoftcopyVoiLut();
		return voi == null ? null : DataTools.toDouble(voi.getString(0x00281051, 0));
	}

	public LUT getVoiLUT(PixelRepresentation pixelRepresentation) throws DicomException {
		DicomObject voi = getSoftcopyVoiLut();
		DicomObject item = voi == null ? null : (DicomObject) voi.get(0x00283010);
		return item == null ? null : new VoiLUT(item, pixelRepresentation);
	}
}
