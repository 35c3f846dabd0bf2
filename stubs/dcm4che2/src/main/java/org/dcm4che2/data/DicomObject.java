package org.dcm4che2.data;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Stand-in for dcm4che2's DicomObject: one dataset, file meta information included, kept in a
 * libpixelmed-java AttributeList and read by integer tag.
 */
public class DicomObject {

    private final AttributeList list;

    public DicomObject(AttributeList list) {
        this.list = list;
    }

    public AttributeList getAttributeList() {
        return list;
    }

    private Attribute attribute(int tag) {
        return list.get(Tag.toAttributeTag(tag));
    }

    /**
     * Null when absent; a present but empty attribute gives an empty array. Values are trimmed of
     * spaces and NUL padding; binary values come as decimal text.
     */
    public String[] getStrings(int tag) {
        Attribute attribute = attribute(tag);
        if (attribute == null) {
            return null;
        }
        String[] values;
        try {
            values = attribute.getStringValues();
        } catch (DicomException e) {
            return new String[0];
        }
        if (values == null) {
            return new String[0];
        }
        String[] trimmed = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            trimmed[i] = values[i] == null ? "" : values[i].replace('\0', ' ').trim();
        }
        return trimmed;
    }

    /**
     * The first value, or null when the attribute is absent or empty.
     */
    public String getString(int tag) {
        String[] values = getStrings(tag);
        return values == null || values.length == 0 || values[0].isEmpty() ? null : values[0];
    }

    /**
     * 0 when the attribute is absent, empty or not a number.
     */
    public int getInt(int tag) {
        String value = getString(tag);
        if (value == null) {
            return 0;
        }
        try {
            return (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * DA gives local midnight, TM that time on 1970-01-01 and DT the date and time, all in the
     * JVM's zone; null when absent, empty or not readable.
     */
    public Date getDate(int tag) {
        String value = getString(tag);
        if (value == null) {
            return null;
        }
        String digits = value.replace(".", "").replace(":", "").replace("-", "");
        String vr = attribute(tag).getVRAsString();
        try {
            LocalDateTime dateTime;
            if ("TM".equals(vr)) {
                dateTime = LocalDate.of(1970, 1, 1).atTime(parseTime(value.replace(":", "")));
            } else if ("DT".equals(vr)) {
                String local = value.split("[+-]")[0];
                dateTime = parseDate(local).atTime(parseTime(local.substring(8)));
            } else {
                dateTime = parseDate(digits).atStartOfDay();
            }
            return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static LocalDate parseDate(String yyyyMMdd) {
        return LocalDate.of(Integer.parseInt(yyyyMMdd.substring(0, 4)), Integer.parseInt(yyyyMMdd.substring(4, 6)),
                Integer.parseInt(yyyyMMdd.substring(6, 8)));
    }

    /**
     * HH[mm[ss[.ffffff]]]; missing parts are zero.
     */
    private static LocalTime parseTime(String value) {
        String[] parts = value.split("\\.", 2);
        String hms = (parts[0] + "000000").substring(0, 6);
        int nanos = parts.length > 1 ? Integer.parseInt((parts[1] + "000000000").substring(0, 9)) : 0;
        return LocalTime.of(Integer.parseInt(hms.substring(0, 2)), Integer.parseInt(hms.substring(2, 4)),
                Integer.parseInt(hms.substring(4, 6)), nanos);
    }

    /**
     * Null when absent.
     */
    public DicomElement get(int tag) {
        Attribute attribute = attribute(tag);
        return attribute == null ? null
                : new DicomElement(tag, attribute.getVRAsString(), attribute.getDelimitedStringValuesOrEmptyString());
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
