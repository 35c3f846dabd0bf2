/*
 * Writes one file with an attribute of each value representation, reads it back with pixelmed and
 * checks what DicomObject returns for each. The checks cover the Java type from get, the string
 * and number getters, the sizes, and the defaults for blank or absent values.
 */
package com.garberex.dicom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellerel.pacs.gateway.test.DicomFiles;
import com.pixelmed.dicom.AttributeList;

import java.io.File;
import java.math.BigDecimal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Values of a dataset read back from a file, each VR read by MultiVRInputStream and converted by
 * ConvertUtils.
 */
public class DicomObjectTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void valuesOfEachKindOfVr() throws Exception {
        // The values are picked to reach edges: 4000000000 exceeds the int range, -5 and -7 are
        // signed, and "2\\ " gives ReferencedFrameNumber a blank second value.
        File file = DicomFiles.write(tmp.newFile(), "SOPClassUID", "1.2.840.10008.5.1.4.1.1.7", "SOPInstanceUID", "1.2.3",
                "ImageType", "ORIGINAL\\PRIMARY", "StudyDate", "20240115", "PatientName", "DOE^JOHN", "Rows", "512",
                "NumberOfFrames", "3", "SliceThickness", "2.50", "TagAngleSecondAxis", "-5", "SimpleFrameList", "4000000000",
                "ReferencePixelX0", "-7", "RecommendedDisplayFrameRateInFloat", "2.5", "ImagePositionVolume", "0.125\\2\\3",
                "FrameIncrementPointer", "0x0018,0x1063", "ReferencedFrameNumber", "2\\ ", "PixelData", new byte[] {1, 2, 3, 4});
        AttributeList list = new AttributeList();
        list.read(file.getPath());
        DicomObject dataset = new DicomObject(list);

        // get joins several values with ", ", and getString picks one value by an index that
        // counts from 0.
        assertEquals("ORIGINAL, PRIMARY", dataset.get(0x00080008));
        assertEquals(2, dataset.getSize(0x00080008));
        assertEquals("PRIMARY", dataset.getString(0x00080008, 1));
        assertEquals("20240115", dataset.get(0x00080020).toString());
        assertTrue(dataset.get(0x00080020) instanceof DDate);
        assertEquals("DOE^JOHN", dataset.get(0x00100010).toString());
        assertEquals(3, dataset.getType(0x00280010));
        assertEquals(512, (int) dataset.getInteger(0x00280010, 0));
        assertEquals(3, dataset.get(0x00280008));
        assertEquals(new BigDecimal("2.50"), dataset.getBigDecimal(0x00180050, 0));
        assertEquals((short) -5, dataset.getShort(0x00189219, 0));
        // An unsigned value past Integer.MAX_VALUE comes back as a Long, while the smaller
        // integers above come back as Integer and the float as Float.
        assertEquals(4000000000L, dataset.get(0x00081161));
        assertEquals(-7, (int) dataset.getInteger(0x00186020, 0));
        assertEquals(2.5f, dataset.get(0x00089459));
        assertEquals("0.125", dataset.getString(0x00209301, 0));
        // An attribute-tag value is one int made of group and element, and getString formats it as
        // "(gggg,eeee)".
        assertEquals(0x00181063, dataset.get(0x00280009));
        assertEquals("(0018,1063)", dataset.getString(0x00280009, 0));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, (byte[]) dataset.get(0x7FE00010));
        // As a string, each byte shows as two hex digits, and the bytes are joined by backslashes.
        assertEquals("01\\02\\03\\04", dataset.getString(0x7FE00010, 0));
        // The blank second value of ReferencedFrameNumber and a tag never written both give
        // Integer.MAX_VALUE from getInteger; the absent tag also has size -1 and a null get.
        assertEquals(Integer.MAX_VALUE, (int) dataset.getInteger(0x00081160, 1));
        assertEquals(Integer.MAX_VALUE, (int) dataset.getInteger(0x00280011, 0));
        assertEquals(-1, dataset.getSize(0x00280011));
        assertNull(dataset.get(0x00280011));
        try {
            dataset.getInteger(0x00180050, 0);
            fail();
        } catch (DicomException e) {
            assertEquals("unable to convert DS to int", e.getMessage());
        }

        assertTrue(dataset.containsGroup(0x0028));
        assertFalse(dataset.containsGroup(0x6000));
        assertEquals(DicomFiles.EXPLICIT_LE, dataset.getFileMetaInformation().getString(0x00020010, 0));
        assertNull(new DicomObject().getFileMetaInformation());
    }
}
