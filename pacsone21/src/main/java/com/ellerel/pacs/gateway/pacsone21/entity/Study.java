/*
 * Maps rows of the study table, all read-only to Hibernate, and links each study to its Patient by
 * patientid, its Series by studyuid and its StudyNotes by uuid. The series list honours the two
 * filters declared on Series once a session enables them.
 */
package com.ellerel.pacs.gateway.pacsone21.entity;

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
public class Study implements Serializable
{
    @Id
    @Column(name = "uuid", insertable = false, updatable = false, unique = true)
    private String uid;

    @Column(name = "studydate", insertable = false, updatable = false)
    private String date;

    @Column(name = "studytime", insertable = false, updatable = false)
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

    /**
     * patientid is mapped both as this string and by the patient join below; this copy is the
     * read-only one, so the repeated column is allowed.
     */
    @Column(name = "patientid", insertable = false, updatable = false)
    private String patientId;

    @Column(name = "reviewed", insertable = false, updatable = false)
    private String reviewed;

    @Column(name = "sourceae", insertable = false, updatable = false)
    private String sourceae;

    @Column(name = "received", insertable = false, updatable = false)
    private String received;

    @ManyToOne
    @JoinColumn(name = "patientid")
    private Patient patient = null;

    @OneToMany
    @Filters({
            // When enabled, drops series whose modality is in the bound list and keeps those with
            // no modality; with the list holding CT, a CT series is left out while one with a null
            // modality stays.
            @Filter(name = "disableModalitiesFilter", condition = "({sr}.modality is null or {sr}.modality not in (:modalities))",
                    aliases = @SqlFragmentAlias(alias = "sr", entity = Series.class)),
            @Filter(name = "disableSRSeriesFilter", condition = "({sr}.description is null or lower({sr}.description) !=:seriesDesc)",
                    aliases = @SqlFragmentAlias(alias = "sr", entity = Series.class))
    })
    @JoinColumn(name = "studyuid")
    private List<Series> series = new ArrayList<>();

    /**
     * Loads StudyNotes rows whose uuid column equals this study's uid.
     */
    @OneToMany
    @JoinColumn(name = "uuid")
    private List<StudyNotes> notes = new ArrayList<>();
}
