/*
 * Holds a patient's ID and names for the metadata types that carry a patient; every field starts
 * null and is set and read only through its own accessor.
 */
package com.ellerel.pacs.gateway.sdk.types;

/**
 * Mutable patient bean attached to the *WithPatient metadata types.
 */
public class Patient {

    private String id;
    private String firstName;
    private String lastName;
    /**
     * Kept apart from first and last name and not built from them; callers set it as they choose.
     */
    private String fullName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
