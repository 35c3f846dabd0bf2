/*
 * Builds small DICOM images with known samples, optionally re-encodes them with dcmtk command-line
 * tools and reads them back without decompressing. It checks the toolkit's pixel readers and
 * decoders, LUT, window and rescale getters, presentation-state overrides, overlay burning,
 * signed-to-unsigned shifting and bit helpers. Decoded images are compared as raw raster samples
 * or as packed ARGB.
 */
package com.garberex.dicom.iioplugin.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellerel.pacs.gateway.test.DicomFiles;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.UID;
import com.garberex.dicom.data.BitTools;
import com.garberex.dicom.data.LUT;
import com.garberex.dicom.data.Overlay;
import com.garberex.dicom.data.PhotometricInterpretation;
import com.garberex.dicom.data.PlanarConfiguration;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.pixel.PixelReader;
import com.garberex.dicom.iioplugin.pixel.impl.DispatchingPixelDecoder;
import com.garberex.dicom.iioplugin.pixel.impl.LosslessJpegPixelDecoder;
import com.garberex.dicom.iioplugin.pixel.impl.PaletteColorPixelReader;
import com.garberex.dicom.iioplugin.pixel.impl.RgbPixelReader;
import com.garberex.dicom.iioplugin.pixel.impl.RlePixelDecoder;
import com.garberex.dicom.iioplugin.pixel.impl.SingleByteUnsignedGrayscalePixelReader;
import com.garberex.dicom.iioplugin.pixel.impl.YbrPixelReader;
import com.garberex.dicom.iioplugin.transform.impl.OverlayTransformation;
import com.pixelmed.dicom.AttributeList;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The toolkit's image side on DICOM files that the test writes (dcmtk's dcmcrle and dcmcjpeg
 * encode them), read back as the example reads them: pixel values of the decoded images against
 * the values written.
 */
public class DicomImageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An image of 8 bits per sample.
     */
    private File write(String photometricInterpretation, int samples, int columns, int rows, Object... more)
            throws Exception {
        // The pairs in more are appended after these defaults, and they carry whatever extra
        // attributes a test needs.
        List<Object> all = new ArrayList<>(Arrays.asList("SOPClassUID", "1.2.840.10008.5.1.4.1.1.7", "SOPInstanceUID", "1.2.3",
                "PhotometricInterpretation", photometricInterpretation, "SamplesPerPixel", "" + samples,
                "Columns", "" + columns, "Rows", "" + rows, "BitsAllocated", "8", "BitsStored", "8", "HighBit", "7",
                "PixelRepresentation", "0"));
        all.addAll(Arrays.asList(more));
        return DicomFiles.write(tmp.newFile(), all.toArray());
    }

    private static DicomImageObject read(File file, DicomObject presentationState) throws Exception {
        AttributeList list = new AttributeList();
        // Encapsulated pixel data must stay as stored, so that the decoders under test, not
        // pixelmed, do the decompression.
        list.setDecompressPixelData(false);
        list.read(file.getPath());
        return new DicomImageObject(new DicomObject(list), presentationState);
    }

    private File encode(File file, String... command) throws Exception {
        File encoded = tmp.newFile();
        List<String> args = new ArrayList<>(Arrays.asList(command));
        args.add(file.getPath());
        args.add(encoded.getPath());
        // The dcmtk tool runs with the input and output files appended to its arguments. A
        // non-zero exit fails the test, and the tool must be found on the process's path.
        assertEquals(0, new ProcessBuilder(args).inheritIO().start().waitFor());
        return encoded;
    }

    private static BufferedImage decode(PixelReader reader, DicomImageObject image, int frame) throws Exception {
        // Takes the stored bytes of one frame, counted from 0, and lets the reader shape them into
        // an image of the dataset's columns and rows.
        return reader.readPixels(image.getPixels(false, frame), image.getColumns(), image.getRows());
    }

    private static int[] samples(BufferedImage image) {
        // Returns every sample of every band, pixel by pixel in row order.
        return image.getRaster().getPixels(0, 0, image.getWidth(), image.getHeight(), (int[]) null);
    }

    private static int[] rgb(BufferedImage image) {
        // Returns packed ARGB, one int per pixel in row order.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /**
     * Four pixels: red, green, blue and (200, 100, 50). ARGB holds the same four as opaque packed
     * values, e.g. 0xffc86432 for the last.
     */
    private static final byte[] RGB = {(byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, (byte) 200, 100, 50};
    private static final int[] ARGB = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffc86432};
    /**
     * Six samples, read either as a 3 by 2 image or as three frames of 2 by 1.
     */
    private static final byte[] GRAY = {0, 50, 100, (byte) 150, (byte) 200, (byte) 255};

    @Test
    public void monochrome2GivesTheStoredValues() throws Exception {
        DicomImageObject image = read(write("MONOCHROME2", 1, 3, 2, "PixelData", GRAY), null);
        assertEquals(PhotometricInterpretation.MONOCHROME2, image.getPhotometricInterpretation());
        assertEquals(UID.ExplicitVRLittleEndian, image.getTransferSyntax());
        BufferedImage decoded = decode(new SingleByteUnsignedGrayscalePixelReader(), image, 0);
        assertArrayEquals(new int[] {0, 50, 100, 150, 200, 255}, samples(decoded));
        // getRGB takes the column and then the row, so (0, 1) is the fourth sample, 150 or 0x96,
        // shown as opaque gray.
        assertEquals(0xff969696, decoded.getRGB(0, 1));
    }

    @Test
    public void rgbInBothPlanarConfigurations() throws Exception {
        DicomImageObject byPixel = read(write("RGB", 3, 2, 2, "PlanarConfiguration", "0", "PixelData", RGB), null);
        assertArrayEquals(ARGB, rgb(decode(new RgbPixelReader(byPixel.getPlanarConfiguration()), byPixel, 0)));
        byte[] planes = new byte[12];
        for (int i = 0; i < 12; i++) {
            // i runs over the interleaved bytes, with i % 3 the channel and i / 3 the pixel, so
            // each channel gets a plane of four. For example, i = 4, the green of the second
            // pixel, lands at 5.
            planes[i % 3 * 4 + i / 3] = RGB[i];
        }
        DicomImageObject byPlane = read(write("RGB", 3, 2, 2, "PlanarConfiguration", "1", "PixelData", planes), null);
        assertEquals(PlanarConfiguration.COLOR_BY_PLANE, byPlane.getPlanarConfiguration());
        assertArrayEquals(ARGB, rgb(decode(new RgbPixelReader(byPlane.getPlanarConfiguration()), byPlane, 0)));
    }

    @Test
    public void paletteColorWithPlainAndSegmentedLuts() throws Exception {
        // blue: discrete 0x1000, linear to 0x3000 over 2 entries, then the first segment again
        short[] segments = {0, 1, 0x1000, 1, 2, 0x3000, 2, 1, 0, 0};
        // The 16-bit table entries reach the image as their high bytes, e.g. red 0x4000 gives
        // 0x40. The segmented blue table expands to 0x1000, 0x2000, 0x3000, 0x1000, and the last
        // two words of segments are the 32-bit offset of the indirect segment.
        DicomImageObject image = read(write("PALETTE COLOR", 1, 2, 2, "PixelData", new byte[] {0, 1, 2, 3},
                "RedPaletteColorLookupTableDescriptor", "4\\0\\16",
                "RedPaletteColorLookupTableData", new short[] {0, 0x4000, (short) 0x8000, (short) 0xffff},
                "GreenPaletteColorLookupTableDescriptor", "4\\0\\16",
                "GreenPaletteColorLookupTableData", new short[] {(short) 0xffff, (short) 0x8000, 0x4000, 0},
                "BluePaletteColorLookupTableDescriptor", "4\\0\\16",
                "SegmentedBluePaletteColorLookupTableData", segments), null);
        PixelReader reader = new PaletteColorPixelReader(image.getRedPaletteColorLUT(), image.getGreenPaletteColorLUT(),
                image.getBluePaletteColorLUT(), image.getBitsAllocated(), image.getBitsStored());
        // Pixel 1, for example, is red 0x40, green 0x80 and blue 0x20, taken from the tables'
        // second entries.
        assertArrayEquals(new int[] {0xff00ff10, 0xff408020, 0xff804030, 0xffff0010}, rgb(decode(reader, image, 0)));
        // With 8 bits and with 16 bits alike, the reader offers exactly one image type.
        assertEquals(1, reader.getSupportedImageTypes().length);
        assertEquals(1, new PaletteColorPixelReader(image.getRedPaletteColorLUT(), image.getGreenPaletteColorLUT(),
                image.getBluePaletteColorLUT(), 16, 16).getSupportedImageTypes().length);
    }

    @Test
    public void ybrFullGivesItsTrueColors() throws Exception {
        byte[] ybr = new byte[12];
        for (int i = 0; i < 4; i++) {
            int r = RGB[3 * i] & 0xff, g = RGB[3 * i + 1] & 0xff, b = RGB[3 * i + 2] & 0xff;
            ybr[3 * i] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
            // The YBR_FULL samples come from the RGB values by the full-range conversion. Math.min
            // keeps the chroma within a byte: pure blue, for example, gives Cb 255.5, which rounds
            // to 256 before clamping to 255.
            ybr[3 * i + 1] = (byte) Math.min(255, Math.round(-0.168736 * r - 0.331264 * g + 0.5 * b + 128));
            ybr[3 * i + 2] = (byte) Math.min(255, Math.round(0.5 * r - 0.418688 * g - 0.081312 * b + 128));
        }
        DicomImageObject image = read(write("YBR_FULL", 3, 2, 2, "PlanarConfiguration", "0", "PixelData", ybr), null);
        int[] decoded = rgb(decode(new YbrPixelReader(image.getPlanarConfiguration(), image.getPhotometricInterpretation()), image, 0));
        for (int i = 0; i < 4; i++) {
            for (int shift = 0; shift < 24; shift += 8) {
                // Each of the blue, green and red bytes may differ from the original by at most 3;
                // alpha is not compared.
                assertEquals(ARGB[i] >> shift & 0xff, decoded[i] >> shift & 0xff, 3);
            }
        }
    }

    @Test
    public void multiFrameGivesTheChosenFrame() throws Exception {
        DicomImageObject image = read(write("MONOCHROME2", 1, 2, 1, "NumberOfFrames", "3", "PixelData", GRAY), null);
        assertEquals(3, image.getNumberOfFrames());
        // Frames count from 0, so frame 2 holds the last two samples of GRAY.
        assertArrayEquals(new int[] {200, 255}, samples(decode(new SingleByteUnsignedGrayscalePixelReader(), image, 2)));
        try {
            // Frame 3 is one past the end and is refused.
            image.getPixels(false, 3);
            fail();
        } catch (DicomImageException e) {
            assertEquals("frame 3 not available, number of frames: 3", e.getMessage());
        }
    }

    @Test
    public void rleLossless() throws Exception {
        // dcmcrle's output uses RLE Lossless, as the next line checks, and the colors must come
        // through unchanged.
        DicomImageObject image = read(encode(write("RGB", 3, 2, 2, "PlanarConfiguration", "0", "PixelData", RGB), "dcmcrle"), null);
        assertEquals(UID.RLELossless, image.getTransferSyntax());
        assertArrayEquals(ARGB, rgb(decode(new RlePixelDecoder(new RgbPixelReader(PlanarConfiguration.COLOR_BY_PIXEL)), image, 0)));
    }

    @Test
    public void losslessJpeg() throws Exception {
        // With no options, dcmcjpeg writes the lossless first-order form, and the samples must
        // come back exact.
        DicomImageObject image = read(encode(write("MONOCHROME2", 1, 3, 2, "PixelData", GRAY), "dcmcjpeg"), null);
        assertEquals(UID.JPEGLosslessFirstOrder, image.getTransferSyntax());
        assertArrayEquals(new int[] {0, 50, 100, 150, 200, 255},
                samples(decode(new LosslessJpegPixelDecoder(new SingleByteUnsignedGrayscalePixelReader()), image, 0)));
    }

    @Test
    public void baselineJpegThroughAnImageIoReader() throws Exception {
        byte[] ramp = new byte[64];
        for (int i = 0; i < 64; i++) {
            ramp[i] = (byte) (64 + i);
        }
        // The options make dcmcjpeg write baseline JPEG, which is lossy, so each ramp sample from
        // 64 to 127 may be off by up to 4.
        DicomImageObject image = read(encode(write("MONOCHROME2", 1, 8, 8, "PixelData", ramp), "dcmcjpeg", "+eb", "+sr"), null);
        assertEquals(UID.JPEGBaseline, image.getTransferSyntax());
        int[] decoded = samples(decode(new DispatchingPixelDecoder("image/jpeg", null) { }, image, 0));
        for (int i = 0; i < 64; i++) {
            assertEquals(64 + i, decoded[i], 4);
        }
    }

    @Test
    public void lutsWindowAndRescaleFromTheImageOrItsPresentationState() throws Exception {
        // the VOI LUT's 8-bit entries are packed two to a word, the first in the low byte
        File file = write("MONOCHROME2", 1, 1, 1, "PixelData", new byte[] {0},
                "RescaleSlope", "2", "RescaleIntercept", "-1024", "WindowCenter", "40\\400", "WindowWidth", "80\\1500",
                "ModalityLUTSequence", DicomFiles.list("LUTDescriptor", "3\\0\\16", "LUTData", new short[] {100, 200, 300}),
                "VOILUTSequence", DicomFiles.list("LUTDescriptor", "4\\0\\8", "LUTData", new short[] {20 << 8 | 10, 40 << 8 | 30}));
        DicomImageObject image = read(file, null);
        assertEquals(2.0, image.getRescaleSlope(), 0);
        assertEquals(-1024.0, image.getRescaleIntercept(), 0);
        // Of the window values 40\400 and 80\1500, the getters give the first of each.
        assertEquals(40.0, image.getWindowCenter(), 0);
        assertEquals(80.0, image.getWindowWidth(), 0);
        LUT modality = image.getModalityLUT();
        // Input 0 maps to the first entry because the descriptor's first mapped value is 0, and an
        // input past the end, 9, gives the last entry, 300.
        assertEquals(Arrays.asList(100, 200, 300, 300), Arrays.asList(modality.lookup(0), modality.lookup(1), modality.lookup(2), modality.lookup(9)));
        LUT voi = image.getVoiLUT();
        assertEquals(Arrays.asList(10, 20, 30, 40), Arrays.asList(voi.lookup(0), voi.lookup(1), voi.lookup(2), voi.lookup(3)));
        // 8-bit entries stored as US, one to a word
        LUT us = read(write("MONOCHROME2", 1, 1, 1, "PixelData", new byte[] {0},
                "VOILUTSequence", DicomFiles.list("LUTDescriptor", "3\\0\\8", "LUTData", "10\\20\\30")), null).getVoiLUT();
        assertEquals(Arrays.asList(10, 20, 30), Arrays.asList(us.lookup(0), us.lookup(1), us.lookup(2)));

        // The presentation state's rescale and softcopy window replace the image's, and with a
        // presentation state neither the image's modality LUT nor its VOI LUT is returned.
        DicomObject presentationState = new DicomObject(DicomFiles.list("RescaleSlope", "1", "RescaleIntercept", "0",
                "SoftcopyVOILUTSequence", DicomFiles.list("WindowCenter", "500", "WindowWidth", "1000")));
        DicomImageObject presented = read(file, presentationState);
        assertEquals(1.0, presented.getRescaleSlope(), 0);
        assertEquals(500.0, presented.getWindowCenter(), 0);
        assertEquals(1000.0, presented.getWindowWidth(), 0);
        assertNull(presented.getModalityLUT());
        assertNull(presented.getVoiLUT());
    }

    @Test
    public void errorPaths() throws Exception {
        // YBR_FULL_422 is not a form YbrPixelReader reads, and the VOI LUT item has data but no
        // descriptor; each must raise its own error.
        DicomImageObject image = read(write("YBR_FULL_422", 3, 2, 2, "PlanarConfiguration", "0", "PixelData", RGB,
                "VOILUTSequence", DicomFiles.list("LUTData", new short[] {1, 2})), null);
        try {
            decode(new YbrPixelReader(image.getPlanarConfiguration(), image.getPhotometricInterpretation()), image, 0);
            fail();
        } catch (DicomImageException e) {
            assertEquals("unable to read YBR images with photometric interpretation <YBR_FULL_422>", e.getMessage());
        }
        try {
            image.getVoiLUT();
            fail();
        } catch (DicomException e) {
            assertEquals("missing lut descriptor tag", e.getMessage());
        }
    }

    @Test
    public void overlaysAreReadAndBurntIn() throws Exception {
        // bits 0, 2, 5 and 7: row 1 columns 1 and 3, row 2 columns 2 and 4
        DicomImageObject image = read(write("MONOCHROME2", 1, 1, 1, "PixelData", new byte[] {0},
                "OverlayRows", "2", "OverlayColumns", "4", "OverlayType", "G", "OverlayOrigin", "1\\2",
                "OverlayBitsAllocated", "1", "OverlayBitPosition", "0", "OverlayData", new byte[] {(byte) 0xa5},
                "OverlayDescription", "Marks", "OverlaySubtype", "USER", "OverlayLabel", "LABEL1"), null);
        Overlay[] overlays = image.getOverlays();
        assertEquals(1, overlays.length);
        Overlay overlay = overlays[0];
        // Group 0x6000 is the first overlay group, and frames and frame origin, which are not
        // written, come back as 1.
        assertEquals(Arrays.asList(0x6000, 2, 4, Overlay.OverlayType.GRAPHICS, 1, 2, "Marks", "USER", "LABEL1", 1, 1),
                Arrays.asList(overlay.group, overlay.rows, overlay.columns, overlay.type, overlay.originRow, overlay.originColumn,
                        overlay.description, overlay.subtype, overlay.label, overlay.frames, overlay.frameOrigin));

        WritableRaster raster = new BufferedImage(6, 2, BufferedImage.TYPE_BYTE_GRAY).getRaster();
        new BufferedImageTools().applyOverlayTransformations(raster, new OverlayTransformation[] {new OverlayTransformation(overlay)});
        // The overlay origin (1, 2) counts from 1, so the 4 by 2 overlay starts at row 0, column 1
        // of the 6 by 2 raster. Each set bit of 0xa5 becomes 255.
        assertArrayEquals(new int[] {0, 255, 0, 255, 0, 0, 0, 0, 255, 0, 255, 0}, raster.getPixels(0, 0, 6, 2, (int[]) null));
    }

    @Test
    public void signedGrayImagesAreMovedIntoTheUnsignedRange() {
        ColorModel signed = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), new int[] {16}, false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_SHORT);
        WritableRaster raster = signed.createCompatibleWritableRaster(3, 1);
        raster.setPixels(0, 0, 3, 1, new int[] {-32768, 0, 32767});
        RenderableImage image = BufferedImageTools.toRenderableImage(new BufferedImage(signed, raster, false, null));
        // Each signed 16-bit sample is shifted up by 32768, e.g. -32768 to 0 and 32767 to 65535,
        // so the brightest sample becomes white.
        assertArrayEquals(new int[] {0, 32768, 65535}, samples(image));
        assertEquals(0xffffffff, image.getRGB(2, 0));
        assertTrue(BufferedImageTools.isGrayImage(image));
        BufferedImage color = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        color.setRGB(0, 0, 0x102030);
        // An RGB pixel with unequal channels makes the image count as not gray.
        assertFalse(BufferedImageTools.isGrayImage(color));
    }

    @Test
    public void bitTools() {
        // signToInt reads 0xffff as 16-bit signed, giving -1, and unsignToInt widens without sign.
        // toInt puts the first byte high. twosComplement takes the top bit of the given width as
        // the sign, so 12-bit 0x0fff is -1 and 0x07ff stays 2047.
        assertEquals(-1, BitTools.signToInt(0xffff));
        assertEquals(65535, BitTools.unsignToInt((short) -1));
        assertEquals(255, BitTools.unsignToInt((byte) -1));
        assertEquals(0x1234, BitTools.toInt((byte) 0x12, (byte) 0x34));
        assertEquals(-1, BitTools.twosComplement(0x0fff, 12));
        assertEquals(2047, BitTools.twosComplement(0x07ff, 12));
    }
}
