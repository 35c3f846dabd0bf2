/*
 * Renders one frame of a DICOM file to PNG. The file is read with its pixel data left as stored
 * and wrapped for the com.garberex image classes. A pixel reader is then built in two layers: a
 * decoder chosen by transfer syntax, wrapped around a reader chosen by photometric interpretation.
 * The decoded frame is copied into an RGB image before it is written.
 */
package com.ellerel.pacs.gateway.example;

import com.garberex.dicom.DicomObject;
import com.garberex.dicom.UID;
import com.garberex.dicom.data.PhotometricInterpretation;
import com.garberex.dicom.data.PlanarConfiguration;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.DicomImageObject;
import com.garberex.dicom.iioplugin.pixel.PixelReader;
import com.garberex.dicom.iioplugin.pixel.impl.DispatchingPixelDecoder;
import com.garberex.dicom.iioplugin.pixel.impl.LosslessJpegPixelDecoder;
import com.garberex.dicom.iioplugin.pixel.impl.PaletteColorPixelReader;
import com.garberex.dicom.iioplugin.pixel.impl.RgbPixelReader;
import com.garberex.dicom.iioplugin.pixel.impl.RlePixelDecoder;
import com.garberex.dicom.iioplugin.pixel.impl.SingleByteUnsignedGrayscalePixelReader;
import com.garberex.dicom.iioplugin.pixel.impl.YbrPixelReader;
import com.pixelmed.dicom.AttributeList;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * An example of the com.garberex toolkit's image side: reads a DICOM file, takes it through
 * DicomImageObject, picks the pixel reader by photometric interpretation and the decoder by
 * transfer syntax, and writes one frame as a PNG. Arguments: the file to read, the frame (from 0)
 * and the PNG file to write.
 */
public class RenderFrame {

    public static void main(String[] args) throws Exception {
        AttributeList list = new AttributeList();
        // Pixel data stays as stored, so the decoders chosen below get the encoded bytes of the
        // frame.
        list.setDecompressPixelData(false);
        list.read(args[0]);
        // The empty body creates an anonymous subclass of DicomImageObject, with null as the
        // second constructor argument.
        DicomImageObject image = new DicomImageObject(new DicomObject(list), null) { };

        PixelReader reader;
        int transferSyntax = image.getTransferSyntax();
        // Transfer syntaxes are compared as ints with ==. Any syntax not named here, such as an
        // uncompressed one, falls to the last branch and uses the file's own planar configuration.
        if (transferSyntax == UID.JPEGBaseline) {
            // the ImageIO reader makes the whole image itself
            reader = new DispatchingPixelDecoder("image/jpeg", null) { };
        } else if (transferSyntax == UID.RLELossless) {
            // decoded frames come color by pixel
            reader = new RlePixelDecoder(reader(image, PlanarConfiguration.COLOR_BY_PIXEL));
        } else if (transferSyntax == UID.JPEGLossless || transferSyntax == UID.JPEGLosslessFirstOrder) {
            // As with RLE, the inner reader is built for color-by-pixel samples, whatever the
            // file's planar configuration says.
            reader = new LosslessJpegPixelDecoder(reader(image, PlanarConfiguration.COLOR_BY_PIXEL));
        } else {
            reader = reader(image, image.getPlanarConfiguration());
        }

        BufferedImage frame = reader.readPixels(image.getPixels(true, Integer.parseInt(args[1])), image.getColumns(),
                image.getRows());
        // Drawing into a TYPE_INT_RGB image turns whatever image type the reader made, such as
        // gray or palette, into 8-bit RGB without alpha.
        BufferedImage png = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
        png.createGraphics().drawImage(frame, 0, 0, null);
        ImageIO.write(png, "png", new File(args[2]));
        System.out.println("Written " + args[2]);
    }

    private static PixelReader reader(DicomImageObject image, PlanarConfiguration planarConfiguration) throws Exception {
        PhotometricInterpretation photometricInterpretation = image.getPhotometricInterpretation();
        // The checks run in order and the first match wins. MONOCHROME2 is taken only with 8 bits
        // allocated, so a 16-bit MONOCHROME2 file falls through to the exception below.
        if (photometricInterpretation == PhotometricInterpretation.MONOCHROME2 && image.getBitsAllocated() == 8) {
            return new SingleByteUnsignedGrayscalePixelReader();
        } else if (photometricInterpretation == PhotometricInterpretation.RGB) {
            return new RgbPixelReader(planarConfiguration);
        } else if (photometricInterpretation == PhotometricInterpretation.PALETTE_COLOR) {
            return new PaletteColorPixelReader(image.getRedPaletteColorLUT(), image.getGreenPaletteColorLUT(),
                    image.getBluePaletteColorLUT(), image.getBitsAllocated(), image.getBitsStored());
        } else if (photometricInterpretation != null && photometricInterpretation.name().startsWith("YBR")) {
            // Any constant whose name starts with YBR lands here. A null interpretation skips this
            // test and reaches the exception, with "null" in its message.
            return new YbrPixelReader(planarConfiguration, photometricInterpretation);
        }
        throw new DicomImageException("unsupported photometric interpretation: " + photometricInterpretation);
    }
}
