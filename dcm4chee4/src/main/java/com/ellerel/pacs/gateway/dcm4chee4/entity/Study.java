/*
 * Maps a study row read-only, linking it to its patient, to its series through Series.study, and
 * to studynotes rows joined on their study_fk. getPatient is the only accessor;
 * InstanceServiceImpl reaches it through an instance's series. Every field is neither insertable
 * nor updatable, so nothing here writes to the database.
 */
package com.ellerel.pacs.gateway.dcm4chee4.entity;

import com.ellerel.pacs.gateway.dcm4chee.entity.Patient;
import com.ellerel.pacs.gateway.dcm4chee.entity.StudyNotes;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Read-only mapping of a dcm4chee4 study row. The identifier is pk, so "id" is the DICOM study ID.
 * Date and time are text (yyyyMMdd, HHmmss.SSS).
 */
@Entity
@Table(name = "study")
public class Study {

    @Id
    @Column(unique = true, name = "pk", insertable = false, updatable = false)
    private Integer pk;

    @Column(name = "study_iuid", insertable = false, updatable = false)
    private String uid;

    @Column(name = "study_id", insertable = false, updatable = false)
    private String id;

    /**
     * The test study dated today stores this as "yyyyMMdd", for example 20230601 for study
     * 1.2.4.2.
     */
    @Column(name = "study_date", insertable = false, updatable = false)
    private String date;

    /**
     * This column holds values like "090000.000", the time the test gives today's study.
     */
    @Column(name = "study_time", insertable = false, updatable = false)
    private String time;

    @Column(name = "study_desc", insertable = false, updatable = false)
    private String description;

    @Column(name = "accession_no", insertable = false, updatable = false)
    private String accessionNumber;

    @Column(name = "ref_physician", insertable = false, updatable = false)
    private String referingPhysician;

    @Column(name = "mods_in_study", insertable = false, updatable = false)
    private String modalities;

    /**
     * Unlike the study date and time, this column is a real timestamp.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_time", insertable = false, updatable = false)
    private Date createdTime;

    @ManyToOne
    @JoinColumn(name = "patient_fk", insertable = false, updatable = false)
    private Patient patient;

    /**
     * Series.study is the owning side; renaming that field breaks this mappedBy.
     */
    @OneToMany(mappedBy = "study")
    private List<Series> series;

    /**
     * Rows of the optional studynotes table whose study_fk is this study's pk.
     */
    @OneToMany
    @JoinColumn(name = "study_fk", insertable = false, updatable = false)
    private List<StudyNotes> notes;

    public Patient getPatient() {
        return patient;
    }
}
