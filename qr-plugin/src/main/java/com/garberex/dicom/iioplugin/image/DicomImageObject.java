/*
 * Reads image attributes by tag from the wrapped dataset and returns them typed, so callers never
 * handle tags themselves. The rendering values (rescale slope and intercept, modality LUT, window
 * center and width, VOI LUT) come from the presentation state when one was given, and from the
 * image otherwise. getPixels returns the bytes of one zero-based frame: it slices uncompressed
 * data or reassembles encapsulated JPEG fragments. getOverlays builds one Overlay for each
 * repeating overlay group found in the image.
 */
package com.garberex.dicom.iioplugin.image;

import com.garberex.codec.jpeg.JpegUtil;
import com.garberex.dicom.ByteArray;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.data.DataTools;
import com.garberex.dicom.data.LUT;
import com.garberex.dicom.data.ModalityLUT;
import com.garberex.dicom.data.Overlay;
import com.garberex.dicom.data.PaletteColorLUT;
import com.garberex.dicom.data.PhotometricInterpretation;
import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.data.PixelRepresentation;
import com.garberex.dicom.data.PlanarConfiguration;
import com.garberex.dicom.data.VoiLUT;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.log.JdtLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a DICOM image dataset and its optional presentation state, giving
 * access to image attributes, lookup tables, overlays and pixel data.
 */
public class DicomImageObject {
	private JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(getClass());
	
	private DicomObject image;
	
	private PresentationState presentationState;

	/**
	 * presentationState stays null when none is passed, and every rendering getter below branches
	 * on that through hasPresentationState.
	 */
	protected DicomImageObject(DicomObject image,DicomObject presentationState) {
		this.image = image;
		if(presentationState!=null){
			this.presentationState = new PresentationState(presentationState);
		}
	}

	public DicomObject getImage() {
		return image;
	}
	
	public PresentationState getPresentationState(){
		return presentationState;
	}
	
	public boolean hasPresentationState(){
		return presentationState!=null;
	}
	
	public String getModality() throws DicomException {
		return image.getString(0x00080060, 0);
	}

	public PhotometricInterpretation getPhotometricInterpretation() throws DicomException {
		return PhotometricInterpretation.get(image.getString(0x00280004, 0));
	}

	public int getSamplesPerPixel() throws DicomException {
		return image.getInteger(0x00280002, 0);
	}

	public int getBitsAllocated() throws DicomException {
		return image.getInteger(0x00280100, 0);
	}

	public int getBitsStored() throws DicomException {
		return image.getInteger(0x00280101, 0);
	}

	public int getHighBit() throws DicomException {
		return image.getInteger(0x00280102, 0);
	}
	
	public int getNumberOfFrames() throws DicomException{ 
		// An absent or empty frame count is treated as one frame, which sends getPixels down its
		// single-frame path.
		return (image.getSize(0x00280008)>0)?image.getInteger(0x00280008, 0).intValue():1;
	}
	
	public PaletteColorLUT getRedPaletteColorLUT() throws DicomException {
		// Each palette getter returns null unless its descriptor is present along with at least
		// one of its two data elements. The red, green and blue getters differ only in their tags.
		if (image.get(0x00281201) == null && image.get(0x00281221) == null)
			return null;
		if (image.get(0x00281101) == null)
			return null;
		return new PaletteColorLUT(getPixelRepresentation(), image,
				0x00281101,
				0x00281201,
				0x00281221);
	}
	
	public PaletteColorLUT getBluePaletteColorLUT() throws DicomException {
		if (image.get(0x00281203) == null && image.get(0x00281223) == null)
			return null;
		if (image.get(0x00281103) == null)
			return null;
		return new PaletteColorLUT(getPixelRepresentation(), image,
				0x00281103,
				0x00281203,
				0x00281223);
	}
	
	public PaletteColorLUT getGreenPaletteColorLUT() throws DicomException {
		if (image.get(0x00281202) == null && image.get(0x00281222) == null)
			return null;
		if (image.get(0x00281102) == null)
			return null;
		return new PaletteColorLUT(getPixelRepresentation(), image,
				0x00281102,
				0x00281202,
				0x00281222);
	}

	public PixelRepresentation getPixelRepresentation() throws DicomException {
		return PixelRepresentation.get(image.getInteger(0x00280103, 0));
	}

	public Double getRescaleSlope() throws DicomException {
		// With a presentation state its value wins outright, even when it is null, and the image's
		// own element is never consulted.
		if(hasPresentationState()){
			return presentationState.getRescaleSlope();
		}
		// An element with no values counts as absent and gives null rather than a default.
		return (image.getSize(0x00281053) < 1) ? null : Double.valueOf(image.getBigDecimal(0x00281053, 0).doubleValue());
	}
	
	public Double getRescaleIntercept() throws DicomException {
		if(hasPresentationState()){
			return presentationState.getRescaleIntercept();
		}
		return (image.getSize(0x00281052) < 1) ? null : Double.valueOf(image.getBigDecimal(0x00281052, 0).doubleValue());
	}
	
	public LUT getModalityLUT() throws DicomException {
		if(hasPresentationState()){
			return presentationState.getModalityLUT(getPixelRepresentation());
		}
		DicomObject o = (DicomObject) image.get(0x00283000);
		if (o != null)
			return new ModalityLUT(o, getPixelRepresentation());
		return null;
	}
	
	public Double getWindowCenter() throws DicomException {
		if(hasPresentationState()){
			return presentationState.getWindowCenter();
		}
		return DataTools.toDouble(((String)image.get(0x00281050)));
	}
	
	public Double getWindowWidth() throws DicomException {
		if(hasPresentationState()){
			return presentationState.getWindowWidth();
		}
		return DataTools.toDouble(((String)image.get(0x00281051)));
	}
	
	public LUT getVoiLUT() throws DicomException {
		if(hasPresentationState()){
			return presentationState.getVoiLUT(getPixelRepresentation());
		}
		DicomObject o = (DicomObject) image.get(0x00283010);
		if (o != null)
			return new VoiLUT(o, getPixelRepresentation());
		return null;
	}
	
	/**
	 * Falls back to the default constant when there is no file meta information or no transfer
	 * syntax element in it. A UID string that cannot be resolved becomes a DicomException instead.
	 */
	public int getTransferSyntax() throws DicomException {
		// Implicit VR Little Endian
		int tsuid = 8193;
		DicomObject fmi = image.getFileMetaInformation();
		if (fmi == null) {
			return tsuid;
		}
		String ts = fmi.getString(0x00020010, 0);
		if(ts==null) {
			log.warn("no transfersyntax found in File Meta Information, assuming 'Implicit VR Little Endian'");
			return tsuid;
		}
		try{
			return UID.getUIDEntry(ts).getConstant();
		}catch(UnknownUIDException e){
			throw new DicomException("unkown UID: "+ts);
		}
	}
	
	public int getColumns() throws DicomException {
		return image.getInteger(0x00280011, 0);
	}
	
	public int getRows() throws DicomException {
		return image.getInteger(0x00280010, 0);
	}

	public PlanarConfiguration getPlanarConfiguration() throws DicomException {
		return PlanarConfiguration.get(image.getInteger(0x00280006, 0));
	}
	
	/**
	 * fragSize is the number of values in the pixel data element. Exactly one means native,
	 * uncompressed data. Otherwise item 0 is the offset table and each later item is a fragment.
	 * index is a zero-based frame number.
	 */
	public PixelData getPixels(boolean useArrays, int index) throws DicomException,DicomImageException {
		final int fragSize = image.getSize(0x7FE00010);
		final int numFrames = getNumberOfFrames();
		
		// first, handle uncompressed pixel data
		if(fragSize==1){
			// single frame uncompressed...
			if(numFrames==1){
				Object pixel = image.get(0x7FE00010);
				if(pixel instanceof byte[]){
					return new PixelData(useArrays, (byte[])image.get(0x7FE00010));
				}else if(pixel instanceof ByteArray){
					ByteArray arr = (ByteArray)pixel;
					// A single frame must fit in one chunk; pixel data split over several chunks
					// is rejected here rather than joined.
					if(arr.arrays()!= 1){
						throw new DicomImageException("single image pixel data to large");
					}
					return new PixelData(useArrays, arr.getArray(0));
				}else{
					throw new DicomImageException("Unsupported internal representation for reading pixel data: "+pixel.getClass().getName());
				}
			} else {
				// multiframe uncompressed
				// (note we use offset + length internally)
				Object pixel = image.get(0x7FE00010);
				byte[] arr = null;
				if(pixel instanceof byte[]){
					arr = (byte[])pixel;
				}else if(pixel instanceof ByteArray){
					ByteArray ba = ((ByteArray)pixel);
					// Frames over several chunks are copied out of them below.
					arr = ba.getArray(0);
				}else{
					throw new DicomImageException("Unsupported internal representation for reading pixel data: "+pixel.getClass().getName());
				}
				// The frame check runs only after the representation is known, so an unsupported
				// representation is reported before a bad index.
				if (numFrames < 1 || index < 0 || index >= numFrames) {
					throw new DicomImageException("frame " + index
							+ " not available, number of frames: " + numFrames);
				}
				// When the data spans several chunks, frameOf copies the frame across chunk
				// boundaries, and the chunk-0 array taken above goes unused.
				if(pixel instanceof ByteArray && ((ByteArray)pixel).arrays()!=1){
					return new PixelData(useArrays, frameOf((ByteArray)pixel, index, numFrames));
				}
				// Frames are taken as equal slices. For example, 300 bytes in 3 frames gives frame
				// 2 at offset 200 with length 100. Integer division drops any trailing remainder
				// bytes.
				int length = arr.length / numFrames;
				int off = index*length;
				return new PixelData(useArrays, arr, off, length);
			}
		}
	
		// second, handle compressed pixel data
		int frag = fragSize-1;	// exclude the offset table item
		// For example, 5 items means 4 fragments, so index must lie in 0..3. This check assumes at
		// least one fragment per frame.
		if (index < 0 || index > frag -1){
			throw new DicomImageException("error decoding JPEG encapsulated stream: number of fragments  "
					+ frag + " < specified frame " + index );
		}
		// case jpeg, one fragment per frame
		if (numFrames == frag) {
			// With one fragment per frame, frame index sits in item index+1 because item 0 is the
			// offset table.
			byte[] data = (byte[]) (byte[]) image.get(0x7FE00010, index+1);
			return new PixelData(useArrays, data, 0, data.length);
		}

		// otherwise re-assemble the fragments of the requested frame into a
		// single byte[], using the JPEG EOI marker to detect frame ends
		try {
			log.debug("defragment pixels: frames: "+numFrames+", fragments: "+frag);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			int frame=0;
			// A fragment is written before it is checked for an EOI marker, so the fragment that
			// ends a frame belongs to that frame. For example, with fragments A, B(EOI) and C(EOI)
			// and index 1, A and B are skipped, C is written, frame becomes 2 and the loop stops.
			// If fewer frame ends are found than index, the result is empty.
			next_fragment:
			for (int i = 1; i <= frag; i++) {
				byte[] data = (byte[]) (byte[]) image.get(0x7FE00010, i);
				if(frame==index)
					bout.write(data);
				if(JpegUtil.hasEOIMarker(data))
					frame++;
					
				if(frame>index)
					break next_fragment;
			}


			bout.close();
			byte[] data = bout.toByteArray();
			return new PixelData(useArrays, data, 0, data.length);
		} catch (IOException e) {
			log.error(e);
			throw new DicomImageException("unable to defragment pixel data");
		}
	}
	
	/**
	 * Frame index of numFrames frames of equal size, copied out of the chunks that hold them.
	 */
	private static byte[] frameOf(ByteArray pixels, int index, int numFrames) {
		// The frame size is the total over all chunks divided by numFrames. For each chunk, from
		// is the position of the next needed byte relative to that chunk's start. Chunks that end
		// before the frame starts are skipped, and once copying has begun from is 0 in every later
		// chunk. For example, with chunks of 50 and 70 bytes and 2 frames of 60, index 0 copies 50
		// bytes from the first chunk and 10 from the second. Index 1 skips the first chunk and
		// copies 60 bytes starting at offset 10 of the second. long arithmetic keeps index times
		// the frame size from overflowing int.
		long total = 0;
		for(int i=0;i<pixels.arrays();i++){
			total += pixels.getArray(i).length;
		}
		byte[] frame = new byte[(int) (total / numFrames)];
		long chunkStart = 0;
		int copied = 0;
		for(int i=0;i<pixels.arrays() && copied<frame.length;i++){
			byte[] chunk = pixels.getArray(i);
			long from = (long) index*frame.length + copied - chunkStart;
			if(from < chunk.length){
				int n = (int) Math.min(chunk.length - from, frame.length - copied);
				System.arraycopy(chunk, (int) from, frame, copied, n);
				copied += n;
			}
			chunkStart += chunk.length;
		}
		return frame;
	}

	public Overlay[] getOverlays() throws DicomException{
		List<Overlay> overlays = new ArrayList<>();
		// This scans the 16 even groups from 0x6000 through 0x601E in ascending order, and each
		// group present in the image adds one Overlay.
		for(int i=0;i<=0x1e;i+=2){
			int groupid = 0x6000+i;
			if (image.containsGroup(groupid))
				overlays.add(extractOverLay(groupid));
		}
		return overlays.toArray(new Overlay[0]);
	}
	
	/**
	 * Each template tag is moved into group g by keeping only its low 16 bits as the element
	 * number. The same element is read twice, at value indices 0 and 1, for two separate
	 * arguments. Missing integers default to 0, except the last two, which default to 1. Missing
	 * strings and missing overlay data give null.
	 */
	private Overlay extractOverLay(int g) throws DicomException {
		return new Overlay(g, 
				getRGInteger(g, 0x60000010, image, 0, 0), 
				getRGInteger(g, 0x60000011, image, 0, 0), 
				Overlay.OverlayType.forCode(getRGString(g, 0x60000040, image, 0)), 
				getRGInteger(g, 0x60000050, image, 0, 0), 
				getRGInteger(g, 0x60000050, image, 1, 0),
				getRGBytes(g, 0x60003000, image, 0, null), 
				getRGString(g, 0x60000022, image, 0), 
				getRGString(g, 0x60000045, image, 0), 
				getRGString(g, 0x60001500, image, 0), 
				getRGInteger(g, 0x60000015, image, 0, 1), 
				getRGInteger(g, 0x60000051, image, 0, 1));
	}
	
	private static int getRGInteger(int g, int t, DicomObject ds,
			int component_index, int defaultValue) throws DicomException {
		// t & 0xFFFF discards the template's group, so only g selects the group. The value is read
		// only when the element has at least one value; otherwise the default is returned.
		return (ds.getSize_ge(g, t & 0xFFFF) > 0) ? ds.getDataElement(g, t & 0xFFFF).getInteger(component_index)
				.intValue() : defaultValue;
	}

	private static byte[] getRGBytes(int g, int t, DicomObject ds,
			int component_index, byte[] defaultValue) throws DicomException {
		return (ds.getSize_ge(g, t & 0xFFFF) > 0) ? ds.getDataElement(g, t & 0xFFFF).getBytes(component_index)
				: defaultValue;
	}
	
	private static String getRGString(int g, int t, DicomObject ds, int component_index)
	throws DicomException {
		return (ds.getSize_ge(g, t & 0xFFFF) > 0) ? ds.getDataElement(g, t & 0xFFFF).getString(
						component_index) : null;
	}
	
}
