package com.garberex.dicom;

/**
 * A value of VR PN, a person's name such as "DOE^JOHN", as written.
 */
public class Person {

    private final String value;

    public Person(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
