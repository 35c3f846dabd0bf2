/*
 * Mutable holder for six string properties of one instance. It can be filled in one step through
 * the six-argument constructor, or created empty and filled through setters. Every value,
 * including the frame count and bits stored, is kept as text, so any numeric use must parse it.
 */
package com.ellerel.pacs.gateway.sdk.types;

public class InstanceMetadata{

    private String sopClass;
    private String id;
    /**
     * Kept as a string: nothing here parses it or checks that it is a number.
     */
    private String numFrames;
    private String path;
    private String transferSyntax;
    private String bitsStored;

    /**
     * Leaves every field null until its setter is called.
     */
    public InstanceMetadata(){
    }

    /**
     * Arguments are positional and all are strings, so swapping two of them still compiles.
     */
    public InstanceMetadata(String sopClass, String id, String numFrames, String path, String transferSyntax, String bitsStored) {
        this.sopClass = sopClass;
        this.id = id;
        this.numFrames = numFrames;
        this.path = path;
        this.transferSyntax = transferSyntax;
        this.bitsStored = bitsStored;
    }

    public String getSopClass() {
        return sopClass;
    }

    public void setSopClass(String sopClass) {
        this.sopClass = sopClass;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumFrames() {
        return numFrames;
    }

    public void setNumFrames(String numFrames) {
        this.numFrames = numFrames;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTransferSyntax() {
        return transferSyntax;
    }

    public void setTransferSyntax(String transferSyntax) {
        this.transferSyntax = transferSyntax;
    }

    public String getBitsStored() {
        return bitsStored;
    }

    public void setBitsStored(String bitsStored) {
        this.bitsStored = bitsStored;
    }
}
