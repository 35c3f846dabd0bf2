package com.garberex.dicom;

import com.garberex.dicom.charset.DicomCharset;
import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.DicomOutputStream;
import com.pixelmed.dicom.OtherByteAttributeMultipleCompressedFrames;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.TransferSyntax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One element of a dataset with its values: read by MultiVRInputStream from the element's stored
 * bytes and given out through ConvertUtils. A sequence's values are its items; encapsulated pixel
 * data's are its fragments, the (empty) offset table first and then one fragment per frame.
 */
public class DataElement {

    private final int type;
    private final List<Object> values = new ArrayList<>();
    private final DicomCharset[] charsets;

    DataElement(Attribute attribute, DicomCharset[] charsets) throws DicomException {
        this.type = DDictBase.getType(attribute.getVRAsString());
        this.charsets = charsets;
        try {
            if (attribute instanceof SequenceAttribute) {
                SequenceAttribute sequence = (SequenceAttribute) attribute;
                for (int i = 0; i < sequence.getNumberOfItems(); i++) {
                    values.add(new DicomObject(sequence.getItem(i).getAttributeList()));
                }
            } else if (attribute instanceof OtherByteAttributeMultipleCompressedFrames) {
                values.addAll(read(new byte[0], 0, 0));
                for (byte[] frame : ((OtherByteAttributeMultipleCompressedFrames) attribute).getFrames()) {
                    values.addAll(read(frame, 0, frame.length));
                }
            } else if (attribute.getVL() > 0) {
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                attribute.write(new DicomOutputStream(encoded, null, TransferSyntax.ExplicitVRLittleEndian));
                byte[] bytes = encoded.toByteArray();
                int length = (int) attribute.getPaddedVL();
                values.addAll(read(bytes, bytes.length - length, length));
            }
        } catch (IOException | com.pixelmed.dicom.DicomException e) {
            throw new DicomException("unable to read " + attribute.getTag() + ": " + e.getMessage());
        }
    }

    private List<?> read(byte[] bytes, int offset, int length) throws IOException {
        return new MultiVRInputStream(new ByteArrayInputStream(bytes, offset, length)).readVRValues(type, length);
    }

    int getType() {
        return type;
    }

    int size() {
        return values.size();
    }

    /**
     * The value at the index as the toolkit gives it out (a String, Integer, Person, byte[]... or,
     * in a sequence, a DicomObject); null when there is none.
     */
    Object getValue(int index) {
        if (index < 0 || index >= values.size()) {
            return null;
        }
        return ConvertUtils.objectToExternalObject(values.get(index), type, charsets, true);
    }

    ByteArray getByteArray(int index) {
        return (ByteArray) values.get(index);
    }

    /**
     * The value at the index as an int; Integer.MAX_VALUE when there is none.
     */
    public Integer getInteger(int index) throws DicomException {
        return ConvertUtils.objectToInt(getValue(index), type);
    }

    public byte[] getBytes(int index) {
        Object value = getValue(index);
        return value instanceof ByteArray ? ((ByteArray) value).getArray(0) : (byte[]) value;
    }

    /**
     * The value at the index as text, padding removed; null when there is none.
     */
    public String getString(int index) {
        if (index < 0 || index >= values.size()) {
            return null;
        }
        return ConvertUtils.objectToString(values.get(index), type, charsets, true);
    }
}
