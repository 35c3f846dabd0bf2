package com.garberex.dicom;

/**
 * A value of VR AT: a tag, as group and element.
 */
public class ATValue {

    private final int group;
    private final int element;

    public ATValue(int group, int element) {
        this.group = group;
        this.element = element;
    }

    public int getGroup() {
        return group;
    }

    public int getElement() {
        return element;
    }
}
