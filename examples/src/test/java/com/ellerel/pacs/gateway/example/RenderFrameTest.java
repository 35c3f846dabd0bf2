/*
 * Builds a two-pixel RGB file, has the external dcmcrle tool RLE-encode it, renders frame 0 and
 * compares the PNG's pixels with the input samples.
 */
package com.ellerel.pacs.gateway.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ellerel.pacs.gateway.test.DicomFiles;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example on an RLE-compressed RGB file that the test writes and dcmtk's dcmcrle encodes.
 */
public class RenderFrameTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTheFrameAsPng() throws Exception {
        File rgb = DicomFiles.write(tmp.newFile(), "SOPClassUID", "1.2.840.10008.5.1.4.1.1.7", "SOPInstanceUID", "1.2.3",
                "PhotometricInterpretation", "RGB", "SamplesPerPixel", "3", "PlanarConfiguration", "0", "Columns", "2",
                "Rows", "1", "BitsAllocated", "8", "BitsStored", "8", "HighBit", "7", "PixelRepresentation", "0",
                "PixelData", new byte[] {(byte) 255, 0, 0, 10, 20, 30});
        File rle = tmp.newFile();
        // dcmcrle must be on the PATH and exit with 0. Its output is what RenderFrame reads, which
        // takes the RLE branch.
        assertEquals(0, new ProcessBuilder("dcmcrle", rgb.getPath(), rle.getPath()).inheritIO().start().waitFor());
        File png = new File(tmp.getRoot(), "frame.png");
        RenderFrame.main(new String[] {rle.getPath(), "0", png.getPath()});
        BufferedImage image = ImageIO.read(png);
        // The samples 255,0,0 and 10,20,30 become 0xff0000 and 0x0a141e. The leading ff is the
        // opaque alpha that getRGB reports for an RGB image.
        assertArrayEquals(new int[] {0xffff0000, 0xff0a141e}, image.getRGB(0, 0, 2, 1, null, 0, 2));
    }
}
