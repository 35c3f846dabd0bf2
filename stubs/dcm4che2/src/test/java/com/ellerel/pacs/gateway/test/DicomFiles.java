package com.ellerel.pacs.gateway.test;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomDictionary;
import com.pixelmed.dicom.FileMetaInformation;

import java.io.File;

/**
 * Test helper shared by the modules' tests: writes DICOM Part-10 files through libpixelmed-java.
 */
public final class DicomFiles {

    public static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
    public static final String CT_IMAGE = "1.2.840.10008.5.1.4.1.1.2";

    private DicomFiles() {
    }

    /**
     * Writes file in Explicit VR Little Endian with the given keyword and value pairs, for example
     * "PatientID", "P1". SOPClassUID and SOPInstanceUID must be among them.
     */
    public static File write(File file, String... keywordsAndValues) throws Exception {
        AttributeList list = new AttributeList();
        for (int i = 0; i < keywordsAndValues.length; i += 2) {
            Attribute attribute = AttributeFactory.newAttribute(
                    DicomDictionary.StandardDictionary.getTagFromName(keywordsAndValues[i]));
            attribute.addValue(keywordsAndValues[i + 1]);
            list.put(attribute);
        }
        FileMetaInformation.addFileMetaInformation(list, EXPLICIT_LE, "TEST");
        file.getAbsoluteFile().getParentFile().mkdirs();
        list.write(file, EXPLICIT_LE, true, true);
        return file;
    }
}
