/*
 * Holds one series' ID, description, modality, source AE title, instance count and instance list
 * for callers to fill and read; nothing here checks the values or ties them to each other.
 */
package com.ellerel.pacs.gateway.sdk.types;

import java.util.List;

/**
 * Mutable series bean. count is stored as given, never derived from the list, and the instance
 * list is kept by reference.
 */
public class SeriesMetadata {

    private String id;
    private String description;
    private String modality;
    private String sourceAE;
    /**
     * Starts at 0 and stays there until setCount is called, even when the instance list has items.
     */
    private int count;
    /**
     * Null until setInstances is called, so readers must allow for null.
     */
    private List<InstanceMetadata> instances;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getModality() {
        return modality;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public String getSourceAE() {
        return sourceAE;
    }

    public void setSourceAE(String sourceAE) {
        this.sourceAE = sourceAE;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<InstanceMetadata> getInstances() {
        return instances;
    }

    public void setInstances(List<InstanceMetadata> instances) {
        this.instances = instances;
    }
}
