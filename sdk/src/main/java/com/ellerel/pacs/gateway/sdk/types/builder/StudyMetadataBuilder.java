/*
 * Immutable three-level model of a study, its series and each series' instances, where every level
 * is made by its own nested Builder because its constructor is private. Construction runs bottom
 * up: build Instance objects and put them in a List, pass that list to Series.Builder.instances,
 * build the Series, collect those into a List, and pass it to Builder.series before calling
 * build(). Each private constructor copies the builder's current values into final fields. Lists
 * are kept by reference, so although a field cannot be reassigned, the caller can still change the
 * list's contents. No build() method validates anything, and unset values fall back to the builder
 * defaults.
 */
package com.ellerel.pacs.gateway.sdk.types.builder;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

public class StudyMetadataBuilder {

    private final String uid;
    private final String firstName;
    private final String lastName;
    private final String patientId;
    private final String sourceAE;
    /**
     * Typed LocalDate and LocalTime, unlike the Object-typed date and time in the StudyMetadata
     * classes, so converting between them needs explicit mapping.
     */
    private final LocalDate studyDate;
    private final LocalTime studyTime;
    private final int notes;
    private final int count;
    /**
     * Holds the list passed to Builder.series; null if it was never set.
     */
    private final List<Series> series;


    /**
     * Leaf level: one instance's values, with no link back to its series.
     */
    public static class Instance {
        private final String sopClass;
        private final Integer id;
        private final String numFrames;
        private final String path;
        private final String transferSyntax;
        private final String bitsStored;

        public static class Builder {
            /**
             * sopClass and id default to null, while the four text values default to "". So an
             * Instance built with only id(5) returns "" from getPath() but null from
             * getSopClass().
             */
            private String sopClass;
            private Integer id;
            private String numFrames = "";
            private String path = "";
            private String transferSyntax = "";
            private String bitsStored = "";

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

            /**
             * Each call returns a new Instance built from the current builder values, so one
             * builder can stamp out several instances that differ only in values changed between
             * calls.
             */
            public Instance build(){
                return new Instance(this);
            }
        }


        /**
         * Copies the values when build() is called, so later setter calls on the same builder do
         * not affect instances already built.
         */
        private Instance(Builder builder){
            sopClass = builder.sopClass;
            id = builder.id;
            numFrames = builder.numFrames;
            path = builder.path;
            transferSyntax = builder.transferSyntax;
            bitsStored = builder.bitsStored;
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
    }

    /**
     * Middle level: groups instances under one series, with its own id, description, modality and
     * source.
     */
    public static class Series {
        private final Integer id;
        private final String description;
        private final String modality;
        private final String sourceAE;
        private final int count;
        private final List<Instance> instances;

        public static class Builder {
            private Integer id;
            private String description;
            private String modality;
            private String sourceAE;
            /**
             * Defaults to 0 and is never derived from the instances list. For example, a builder
             * given a three-element list without count() yields getCount() == 0.
             */
            private int count = 0;
            /**
             * Null unless instances() is called, in which case getInstances() returns null rather
             * than an empty list.
             */
            private List<Instance> instances;

            public Builder(){
            }

            public Builder id(Integer id) {
                this.id = id;
                return this;
            }

            public Builder description(String description) {
                this.description = description;
                return this;
            }

            public Builder modality(String modality) {
                this.modality = modality;
                return this;
            }

            public Builder sourceAE(String sourceAE) {
                this.sourceAE = sourceAE;
                return this;
            }

            public Builder count(int count) {
                this.count = count;
                return this;
            }

            public Builder instances(List<Instance> instances) {
                this.instances = instances;
                return this;
            }

            public Series build(){
                return new Series(this);
            }
        }


        /**
         * The instances list is shared with the builder and the caller; only the reference is
         * copied.
         */
        private Series(Builder builder){
            id = builder.id;
            description = builder.description;
            modality = builder.modality;
            sourceAE = builder.sourceAE;
            count = builder.count;
            instances = builder.instances;
        }

        public Integer getId() {
            return id;
        }

        public String getDescription() {
            return description;
        }

        public String getModality() {
            return modality;
        }

        public String getSourceAE() {
            return sourceAE;
        }

        public List<Instance> getInstances() {
            return instances;
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * Top-level builder. Setters can be called in any order and each returns this for chaining.
     */
    public static class Builder{

        private String uid;
        private String firstName;
        private String lastName;
        private String patientId;
        private String sourceAE;
        private LocalDate studyDate;
        private LocalTime studyTime;
        /**
         * Defaults to 2 when notes() is never called; notes() accepts any int with no range check.
         */
        private int notes = 2;
        /**
         * Defaults to 0 and is not computed from the series list; set it explicitly if it must
         * match.
         */
        private int count;
        private List<Series> series;

        public Builder(){
        }

        public Builder uid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder patientId(String patientId) {
            this.patientId = patientId;
            return this;
        }

        public Builder sourceAE(String sourceAE) {
            this.sourceAE = sourceAE;
            return this;
        }

        public Builder studyDate(LocalDate studyDate) {
            this.studyDate = studyDate;
            return this;
        }

        public Builder studyTime(LocalTime studyTime) {
            this.studyTime = studyTime;
            return this;
        }

        public Builder notes(int notes) {
            this.notes = notes;
            return this;
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder series(List<Series> series) {
            this.series = series;
            return this;
        }

        /**
         * No required fields are checked, so a study with a null uid, date or series list builds
         * without error.
         */
        public StudyMetadataBuilder build(){
            return new StudyMetadataBuilder(this);
        }
    }

    /**
     * Copies each builder value once, so the resulting object keeps the values present at build
     * time even if the builder is reused afterwards.
     */
    private StudyMetadataBuilder(Builder builder){
         uid = builder.uid;
         firstName = builder.firstName;
         lastName = builder.lastName;
         patientId = builder.patientId;
         sourceAE = builder.sourceAE;
         studyDate = builder.studyDate;
         studyTime = builder.studyTime;
         notes = builder.notes;
         count = builder.count;
         series = builder.series;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPatientId() {
        return patientId;
    }

    public String getSourceAE() {
        return sourceAE;
    }

    public LocalDate getStudyDate() {
        return studyDate;
    }

    public LocalTime getStudyTime() {
        return studyTime;
    }

    public List<Series> getSeries() {
        return series;
    }

    public int getCount() {
        return count;
    }

    public String getUid() {
        return uid;
    }

    public int getNotes() {
        return notes;
    }
}
