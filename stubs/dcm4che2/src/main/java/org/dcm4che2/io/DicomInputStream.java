package org.dcm4che2.io;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.TagFromName;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.dcm4che2.data.DicomObject;

/**
 * Stand-in for dcm4che2's DicomInputStream: reads a Part-10 file (file meta information kept) or
 * a raw dataset through libpixelmed-java, up to the pixel data.
 */
public class DicomInputStream implements Closeable {

    private final com.pixelmed.dicom.DicomInputStream in;

    public DicomInputStream(File file) throws IOException {
        this.in = new com.pixelmed.dicom.DicomInputStream(file);
    }

    /**
     * Throws IOException for input that holds no DICOM attribute.
     */
    public DicomObject readDicomObject() throws IOException {
        AttributeList list = new AttributeList();
        try {
            list.read(in, TagFromName.PixelData);
        } catch (DicomException e) {
            throw new IOException(e);
        }
        if (list.isEmpty()) {
            throw new IOException("Not a DICOM file");
        }
        return new DicomObject(list);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
