package org.dcm4che2.data;

import java.util.Objects;

/**
 * Stand-in for dcm4che2's DicomElement: one attribute compared by value, so that equal
 * attributes of different datasets are equal keys (same tag, VR and values).
 */
public final class DicomElement {

    private final int tag;
    private final String vr;
    private final String value;

    DicomElement(int tag, String vr, String value) {
        this.tag = tag;
        this.vr = vr;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DicomElement)) {
            return false;
        }
        DicomElement other = (DicomElement) o;
        return tag == other.tag && Objects.equals(vr, other.vr) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return tag;
    }
}
