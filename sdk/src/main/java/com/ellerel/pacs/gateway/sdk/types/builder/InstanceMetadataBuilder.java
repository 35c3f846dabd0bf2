/*
 * Immutable instance metadata with an attached Patient, which can only be created through the
 * nested Builder because the constructor is private. Callers create a Builder, chain any setters
 * they need (each returns the same Builder), then call build(). The constructor copies the
 * Builder's current values into final fields. Fields that were never set take the Builder
 * defaults: empty strings for the four text values, and null for sopClass, id and patient.
 */
package com.ellerel.pacs.gateway.sdk.types.builder;

import com.ellerel.pacs.gateway.sdk.types.Patient;

public class InstanceMetadataBuilder {
    private final String sopClass;
    /**
     * An Integer rather than an int, so it is null when the builder never set it.
     */
    private final Integer id;
    private final String numFrames;
    private final String path;
    private final String transferSyntax;
    private final String bitsStored;
    /**
     * The Patient reference is shared with the builder and with whoever passed it in; it is not
     * copied.
     */
    private final Patient patient;

    /**
     * Mutable and reusable: each setter overwrites one value and returns this, so calls can be
     * chained in any order.
     */
    public static class Builder{
        private String sopClass;
        private Integer id;
        /**
         * Starts as an empty string rather than null, so a built object returns "" for any text
         * value that was never set.
         */
        private String numFrames = "";

        private String path = "";
        private String transferSyntax = "";
        private String bitsStored = "";
        /**
         * Null unless patient() is called; build() does not require it.
         */
        private Patient patient;

        public Builder(){
        }

        public Builder sopClass(String sopClass) {
            this.sopClass = sopClass;
            return this;
        }

        public Builder id(Integer id) {
            this.id = id;
            return this;
        }

        public Builder numFrames(String numFrames) {
            this.numFrames = numFrames;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder transferSyntax(String transferSyntax) {
            this.transferSyntax = transferSyntax;
            return this;
        }

        public Builder bitsStored(String bitsStored) {
            this.bitsStored = bitsStored;
            return this;
        }

        public Builder patient(Patient patient) {
            this.patient = patient;
            return this;
        }

        /**
         * Performs no validation. Each call makes a new object from the current values, so the
         * same builder can produce several objects.
         */
        public InstanceMetadataBuilder build(){
            return new InstanceMetadataBuilder(this);
        }
    }


    /**
     * Copies the values at build time, so later setter calls on the builder do not change this
     * object.
     */
    private InstanceMetadataBuilder(Builder builder){
        sopClass = builder.sopClass;
        id = builder.id;
        numFrames = builder.numFrames;
        path = builder.path;
        transferSyntax = builder.transferSyntax;
        bitsStored = builder.bitsStored;
        patient = builder.patient;
    }

    public String getSopClass() {
        return sopClass;
    }

    public Integer getId() {
        return id;
    }

    public String getNumFrames() {
        return numFrames;
    }

    public String getPath() {
        return path;
    }

    public String getTransferSyntax() {
        return transferSyntax;
    }

    public String getBitsStored() {
        return bitsStored;
    }

    public Patient getPatient() {
        return patient;
    }
}
