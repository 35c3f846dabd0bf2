/*
 * Maps rows of the study table together with their patient, series and notes. Every column is
 * read-only except reviewed. Its series collection carries the two filters declared on Series, so
 * the series that load depend on which filters the session has enabled.
 */
package com.ellerel.pacs.gateway.pacsone13.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Filter;
import org.hibernate.annotations.Filters;
import org.hibernate.annotations.SqlFragmentAlias;

@Entity
@Table(name = "study")
public class Study implements Serializable {

    @Id
    @Column(unique = true, name = "uid", insertable = false, updatable = false)
    private String uid;

    @Column(name = "date", insertable = false, updatable = false)
    private String date;

    @Column(name = "time", insertable = false, updatable = false)
    private String time;

    @Column(name = "id", insertable = false, updatable = false)
    private String id;

    @Column(name = "description", insertable = false, updatable = false)
    private String description;

    @Column(name = "accessionnum", insertable = false, updatable = false)
    private String accessionNumber;

    @Column(name = "referringphysician", insertable = false, updatable = false)
    private String referingPhysician;

    @Column(name = "readingphysician", insertable = false, updatable = false)
    private String readingPhysician;

    @Column(name = "modalities", insertable = false, updatable = false)
    private String modalities;

    @Column(name = "patientid", insertable = false, updatable = false)
    private String patientId;

    /**
     * Unlike the other columns, reviewed lacks updatable=false, so changes to it are written on
     * update while inserts still skip it.
     */
    @Column(name = "reviewed", insertable = false)
    private String reviewed;

    @Column(name = "sourceae", insertable = false, updatable = false)
    private String sourceae;

    @Column(name = "received", insertable = false, updatable = false)
    private String received;

    @ManyToOne
    @JoinColumn(name="patientid")
    private Patient patient = null;

    @OneToMany
    @Filters({
            // Example: with disableModalitiesFilter enabled and modalities set to SR and PR, a CT
            // series or one with no modality loads, while an SR series is dropped. The second
            // filter lowercases the description, so with seriesDesc set to report, a series
            // described Report is dropped and one with no description is kept.
            @Filter(name = "disableModalitiesFilter", condition = "({sr}.modality is null or {sr}.modality not in (:modalities))",
                    aliases = {@SqlFragmentAlias(alias = "sr", entity = Series.class)}),
            @Filter(name = "disableSRSeriesFilter", condition = "({sr}.description is null or lower({sr}.description) !=:seriesDesc)",
                    aliases = {@SqlFragmentAlias(alias = "sr", entity = Series.class)})})
    @JoinColumn(name="studyuid")
    private List<Series> series = new ArrayList<>();

    @OneToMany
    @JoinColumn(name="uid")
    private List<StudyNotes> notes = new ArrayList<>();
    
}
