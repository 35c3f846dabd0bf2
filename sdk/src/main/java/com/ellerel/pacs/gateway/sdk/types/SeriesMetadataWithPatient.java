package com.ellerel.pacs.gateway.sdk.types;

/**
 * SeriesMetadata with the patient it belongs to; the patient stays null until set.
 */
public class SeriesMetadataWithPatient extends SeriesMetadata {

    private Patient patient;

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }
}
