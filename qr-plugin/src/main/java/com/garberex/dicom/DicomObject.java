package com.garberex.dicom;

import com.garberex.dicom.charset.DicomCharset;
import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.TagFromName;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A DICOM dataset, kept in a libpixelmed-java AttributeList and read and written by integer tag
 * (group in the high 16 bits, element in the low 16). Values are read from each element's stored
 * bytes (see DataElement).
 */
public class DicomObject {

    private static final int SQ = DDictBase.getType("SQ");

    private final AttributeList list;
    /** the elements read so far; set and setString drop them */
    private final Map<Integer, DataElement> elements = new HashMap<>();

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
            elements.clear();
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
            elements.clear();
        } catch (com.pixelmed.dicom.DicomException e) {
            throw new DicomException(e.getMessage());
        }
    }

    /**
     * The element, read once; null when the attribute is absent or cannot be read.
     */
    private DataElement element(int tag) {
        return elements.computeIfAbsent(tag, key -> {
            Attribute attribute = list.get(toAttributeTag(key));
            try {
                return attribute == null ? null : new DataElement(attribute, charsets());
            } catch (DicomException e) {
                return null;
            }
        });
    }

    private DicomCharset[] charsets() {
        String[] terms = Attribute.getStringValues(list, TagFromName.SpecificCharacterSet);
        DicomCharset[] charsets = new DicomCharset[terms == null ? 0 : terms.length];
        for (int i = 0; i < charsets.length; i++) {
            charsets[i] = new DicomCharset(terms[i]);
        }
        return charsets;
    }

    /**
     * The value (a sequence's first item as a DicomObject, pixel data as byte[] or ByteArray), or
     * several values as text joined with ", "; "" for an empty attribute, null for an absent one.
     */
    public Object get(int tag) {
        DataElement element = element(tag);
        if (element == null) {
            return null;
        }
        if (element.size() == 1 || element.getType() == SQ) {
            return element.getValue(0);
        }
        List<String> values = new ArrayList<>();
        for (int i = 0; i < element.size(); i++) {
            values.add(element.getString(i));
        }
        return String.join(", ", values);
    }

    /**
     * The value at the index: a sequence's item, or a fragment of encapsulated pixel data (the
     * offset table at 0); null when there is none.
     */
    public Object get(int tag, int index) {
        DataElement element = element(tag);
        return element == null ? null : element.getValue(index);
    }

    /**
     * The value at the index as text; null when there is none.
     */
    public String getString(int tag, int index) throws DicomException {
        DataElement element = element(tag);
        return element == null ? null : element.getString(index);
    }

    /**
     * The value at the index as an int; Integer.MAX_VALUE when there is none.
     */
    public Integer getInteger(int tag, int index) throws DicomException {
        DataElement element = element(tag);
        return element == null ? ConvertUtils.objectToInt(null, -1) : element.getInteger(index);
    }

    public short getShort(int tag, int index) throws DicomException {
        return getInteger(tag, index).shortValue();
    }

    /**
     * A DS value; null when there is none.
     */
    public BigDecimal getBigDecimal(int tag, int index) throws DicomException {
        String value = getString(tag, index);
        return value == null ? null : new BigDecimal(value);
    }

    public ByteArray getByteArray(int tag, int index) {
        return element(tag).getByteArray(index);
    }

    /**
     * The number of values (of items, of fragments); -1 when the attribute is absent.
     */
    public int getSize(int tag) {
        DataElement element = element(tag);
        return element == null ? -1 : element.size();
    }

    public int getSize_ge(int group, int element) {
        return getSize(group << 16 | element);
    }

    public DataElement getDataElement(int group, int element) {
        return element(group << 16 | element);
    }

    /**
     * The type code of the value representation (see DDictBase); -1 when the attribute is absent.
     */
    public int getType(int tag) {
        DataElement element = element(tag);
        return element == null ? -1 : element.getType();
    }

    public boolean containsGroup(int group) {
        return list.keySet().stream().anyMatch(tag -> tag.getGroup() == group);
    }

    /**
     * The File Meta Information (group 0002) of a dataset read from a file; null when it has none.
     */
    public DicomObject getFileMetaInformation() {
        AttributeList meta = new AttributeList();
        list.values().stream().filter(attribute -> attribute.getGroup() == 2).forEach(meta::put);
        return meta.isEmpty() ? null : new DicomObject(meta);
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
