package com.ellerel.pacs.gateway.plugin.dcm4chee2.entity;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * <p>
 * dcm4chee2 study database repository entity. Designates DICOM study item.
 * </p>
 */
@Entity
@Table(name = "study")
public class StudyEntity
{
    @Id
    @Column(unique = true,
            name = "pk",
            insertable = false,
            updatable = false)
    private Integer pk;

    /**
     * <p>
     * Study instance UID.
     * </p>
     */
    @Column(name = "study_iuid",
            insertable = false,
            updatable = false)
    private String uid;

    /**
     * <p>
     * Study date and time.
     * </p>
     */
    @Column(name = "study_datetime",
            insertable = false,
            updatable = false)
    private LocalDateTime dateTime;

    @Column(name = "study_desc",
            insertable = false,
            updatable = false)
    private String description;

    @Column(name = "accession_no",
            insertable = false,
            updatable = false)
    private String accessionNumber;

    /**
     * <p>
     * Time the archive received the study.
     * </p>
     */
    @Column(name = "created_time",
            insertable = false,
            updatable = false)
    private LocalDateTime createdTime;

    /**
     * <p>
     * Modalities of the study's series, "\"-separated.
     * </p>
     */
    @Column(name = "mods_in_study",
            insertable = false,
            updatable = false)
    private String modalities;

    @ManyToOne
    @JoinColumn(name = "patient_fk",
            insertable = false,
            updatable = false)
    private PatientEntity patient;

    /**
     * <p>
     * The study's series, kept in the order that the query returns them.
     * </p>
     */
    @OneToMany(mappedBy = "study")
    @OrderBy("seriesNumber ASC")
    private Set<SeriesEntity> series = Collections.emptySet();


    public String getUid()
    {
        return uid;
    }


    public LocalDateTime getDateTime()
    {
        return dateTime;
    }


    public String getDescription()
    {
        return description;
    }


    public String getAccessionNumber()
    {
        return accessionNumber;
    }


    public LocalDateTime getCreatedTime()
    {
        return createdTime;
    }


    public PatientEntity getPatient()
    {
        return patient;
    }


    public Collection<SeriesEntity> getSeries()
    {
        return series;
    }
}
