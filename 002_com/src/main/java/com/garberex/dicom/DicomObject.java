package com.garberex.dicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;

/**
 * A DICOM dataset, kept in a libpixelmed-java AttributeList and read and written by integer tag
 * (group in the high 16 bits, element in the low 16).
 */
public class DicomObject {

    private final AttributeList list;

    public DicomObject() {
        this(new AttributeList());
    }

    public DicomObject(AttributeList list) {
        this.list = list;
    }

    public AttributeList getAttributeList() {
        return list;
    }

    private static AttributeTag toAttributeTag(int tag) {
        return new AttributeTag(tag >>> 16, tag & 0xFFFF);
    }

    /**
     * Sets the value at the index, keeping the values before it.
     */
    public void setString(int tag, String value, int index) throws DicomException {
        try {
            Attribute attribute = list.get(toAttributeTag(tag));
            String[] values = attribute == null ? new String[0] : attribute.getStringValues();
            Attribute replaced = AttributeFactory.newAttribute(toAttributeTag(tag));
            for (int i = 0; i < Math.max(index + 1, values.length); i++) {
                replaced.addValue(i == index ? value : i < values.length ? values[i] : "");
            }
            list.put(replaced);
        } catch (com.pixelmed.dicom.DicomException e) {
            throw new DicomException(e.getMessage());
        }
    }

    /**
     * A String sets the value; null leaves the attribute empty, as a return key of a query.
     */
    public void set(int tag, Object value) throws DicomException {
        try {
            Attribute attribute = AttributeFactory.newAttribute(toAttributeTag(tag));
            if (value != null) {
                attribute.addValue(value.toString());
            }
            list.put(attribute);
        } catch (com.pixelmed.dicom.DicomException e) {
            throw new DicomException(e.getMessage());
        }
    }

    /**
     * The value, or the values joined with ", "; null when the attribute is absent.
     */
    public Object get(int tag) {
        Attribute attribute = list.get(toAttributeTag(tag));
        if (attribute == null) {
            return null;
        }
        try {
            String[] values = attribute.getStringValues();
            return values == null ? "" : String.join(", ", trim(values));
        } catch (com.pixelmed.dicom.DicomException e) {
            return null;
        }
    }

    /**
     * The value at the index; null when there is none.
     */
    public String getString(int tag, int index) throws DicomException {
        Attribute attribute = list.get(toAttributeTag(tag));
        try {
            String[] values = attribute == null ? null : attribute.getStringValues();
            return values == null || index >= values.length ? null : values[index].trim();
        } catch (com.pixelmed.dicom.DicomException e) {
            throw new DicomException(e.getMessage());
        }
    }

    private static String[] trim(String[] values) {
        String[] trimmed = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            trimmed[i] = values[i] == null ? "" : values[i].trim();
        }
        return trimmed;
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
