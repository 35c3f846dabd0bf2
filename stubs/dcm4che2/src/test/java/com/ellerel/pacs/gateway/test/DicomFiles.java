package com.ellerel.pacs.gateway.test;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomDictionary;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherByteAttribute;
import com.pixelmed.dicom.OtherWordAttribute;
import com.pixelmed.dicom.SequenceAttribute;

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
     * "PatientID", "P1" (see list). SOPClassUID and SOPInstanceUID must be among them.
     */
    public static File write(File file, Object... keywordsAndValues) throws Exception {
        AttributeList list = list(keywordsAndValues);
        FileMetaInformation.addFileMetaInformation(list, EXPLICIT_LE, "TEST");
        file.getAbsoluteFile().getParentFile().mkdirs();
        list.write(file, EXPLICIT_LE, true, true);
        return file;
    }

    /**
     * A dataset of keyword and value pairs: a String value holds values separated by "\", a
     * byte[] is OB, a short[] OW, and an AttributeList a sequence's one item.
     */
    public static AttributeList list(Object... keywordsAndValues) throws Exception {
        AttributeList list = new AttributeList();
        for (int i = 0; i < keywordsAndValues.length; i += 2) {
            AttributeTag tag = DicomDictionary.StandardDictionary.getTagFromName((String) keywordsAndValues[i]);
            Object value = keywordsAndValues[i + 1];
            Attribute attribute;
            if (value instanceof byte[]) {
                attribute = new OtherByteAttribute(tag);
                attribute.setValues((byte[]) value);
            } else if (value instanceof short[]) {
                attribute = new OtherWordAttribute(tag);
                attribute.setValues((short[]) value);
            } else if (value instanceof AttributeList) {
                attribute = new SequenceAttribute(tag);
                ((SequenceAttribute) attribute).addItem((AttributeList) value);
            } else {
                attribute = AttributeFactory.newAttribute(tag);
                for (String part : ((String) value).split("\\\\")) {
                    attribute.addValue(part);
                }
            }
            list.put(attribute);
        }
        return list;
    }
}
