package com.ellerel.pacs.gateway.plugin.conquest.entities;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Maps one row of DICOMSeries. StudyInsta links the series to its study.
 */
@Entity
@Table(name = "DICOMSeries")
public class SeriesEntity {

    // UID field is primary key in DICOMSeries table
    @Id
    @Column(name = "SeriesInst", nullable = false, unique = true)
    private String uid;

    @Column(name = "StudyInsta")
    private String studyId;

    @Column(name = "SeriesNumb")
    private Integer seriesNumber;

    @Column(name = "SeriesDesc")
    private String description;

    @Column(name = "Modality")
    private String modality;

    // Loaded lazily through the images' SeriesInst column, so read it while the session is open.
    @OneToMany
    @JoinColumn(name = "SeriesInst")
    private Set<ImageEntity> images;

    public String getUid() {
        return uid;
    }

    public Integer getSeriesNumber() {
        return seriesNumber;
    }

    public String getDescription() {
        return description;
    }

    public String getModality() {
        return modality;
    }

    public Set<ImageEntity> getImages() {
        return images;
    }
}
