/*
 * Maps the DICOMStudies table to a study object keyed by study instance UID, linked to its patient
 * row and to its set of series. Named filters declared here let a query session narrow studies by
 * UID, date range, description, accession number, patient ID, patient name or modality. A caller
 * enables the filters it needs on the session and sets their parameters before querying. The
 * mapped study is then read by the study builder, which pulls patient name and ID through the
 * patient link and modalities through the series set.
 */
package com.ellerel.pacs.gateway.plugin.conquest.entities;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Filter;
import org.hibernate.annotations.FilterDef;
import org.hibernate.annotations.FilterDefs;
import org.hibernate.annotations.Filters;
import org.hibernate.annotations.ParamDef;

@Entity
@Table(name = "DICOMStudies")
@FilterDefs({
    // Every filter takes string parameters; the patient name filter needs both of its parameters
    // set, and the modality filter takes a list bound to one name.
    @FilterDef(name = "studyFilterByUid", parameters = {
        @ParamDef(name = "uid", type = "string")}
    ),
    @FilterDef(name = "studyFilterFromDate", parameters = {
        @ParamDef(name = "startDate", type = "string")}
    ),
    @FilterDef(name = "studyFilterToDate", parameters = {
        @ParamDef(name = "endDate", type = "string")}
    ),
    @FilterDef(name = "studyFilterDescription", parameters = {
        @ParamDef(name = "description", type = "string")}
    ),
    @FilterDef(name = "studyFilterAccessionNumber", parameters = {
        @ParamDef(name = "accessionNumber", type = "string")}
    ),
    @FilterDef(name = "studyStrictFilterAccessionNumber", parameters = {
            @ParamDef(name = "accessionNumber", type = "string")}
    ),
    @FilterDef(name = "studyStrictPatientIDFilter", parameters = {
            @ParamDef(name = "patientId", type = "string")}
    ),
    @FilterDef(name = "studyPatientIDFilter", parameters = {
            @ParamDef(name = "patientId", type = "string")}
    ),
    @FilterDef(name = "studyPatientNameFilter", parameters = {
        @ParamDef(name = "patientNameOriginal", type = "string"),
        @ParamDef(name = "patientName", type = "string")}
    ),
    @FilterDef(name = "studyModalityFilter", parameters = {
            @ParamDef(name = "modalities", type = "string")}
    ),
})
@Filters({
    // Conditions are SQL on table columns. Date bounds compare strings, which match date order
    // only for fixed-width yyyyMMdd values. The "like" filters add no wildcards, so the caller's
    // pattern must carry them; the strict variants use equality. The patient name is looked up
    // from DICOMPatients by PatientID and lowercased before matching either pattern, so patterns
    // need lowercase letters to match.
    @Filter(name = "studyFilterByUid", condition = ":uid = StudyInsta"),
    @Filter(name = "studyFilterFromDate", condition = ":startDate <= StudyDate"),
    @Filter(name = "studyFilterToDate", condition = ":endDate >= StudyDate"),
    @Filter(name = "studyFilterDescription", condition = "StudyDescr like :description"),
    @Filter(name = "studyFilterAccessionNumber", condition = "AccessionN like :accessionNumber"),
    @Filter(name = "studyStrictFilterAccessionNumber", condition = "AccessionN = :accessionNumber"),
    @Filter(name = "studyStrictPatientIDFilter", condition = "PatientID = :patientId"),
    @Filter(name = "studyPatientIDFilter", condition = "PatientID like :patientId"),
    @Filter(name = "studyPatientNameFilter", condition = "(LOWER((select T.PatientNam from DICOMPatients as T where PatientID = T.PatientID)) LIKE :patientNameOriginal OR" +
        " LOWER((select T.PatientNam from DICOMPatients as T where PatientID = T.PatientID)) LIKE :patientName)"),
    // A study matches when any of its series has one of the modalities.
    @Filter(name = "studyModalityFilter", condition = "StudyInsta IN (SELECT DICOMSeries.StudyInsta from DICOMSeries where DICOMSeries.modality IN (:modalities))")
})
public class StudyEntity {

    // UID field is primary key in DICOMStudies table
    @Id
    @Column(name = "StudyInsta", nullable = false, unique = true)
    private String uid;

    @Column(name = "StudyID")
    private String id;

    // The PatientID column doubles as the join key to the patient row, which is where the study
    // builder reads patient name and ID.
    @ManyToOne
    @JoinColumn(name = "PatientID")
    private PatientEntity patient;


    // Kept as the raw stored string; the study builder parses it as yyyyMMdd and rewrites it as
    // yyyy-MM-dd.
    @Column(name = "StudyDate")
    private String date;

    // Raw stored string, parsed by the study builder as HHmmss.
    @Column(name = "StudyTime")
    private String time;

    @Column(name = "StudyDescr")
    private String description;

    @Column(name = "AccessionN")
    private String accessionNumber;


    @Column(name = "ReferPhysi")
    private String referringPhysician;

    // The StudyInsta column on the series table links each series back to this study.
    @OneToMany
    @JoinColumn(name = "StudyInsta")
    private Set<SeriesEntity> series;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public PatientEntity getPatient() {
        return patient;
    }

    public void setPatient(PatientEntity patient) {
        this.patient = patient;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }

    // The accessor names differ from the field name "series", so bean-style tooling sees a
    // "seriesEntities" property.
    public Set<SeriesEntity> getSeriesEntities() {
        return series;
    }

    public void setSeriesEntities(Set<SeriesEntity> series) {
        this.series = series;
    }

    public String getReferringPhysician() { return referringPhysician; }

    public void setReferringPhysician(String referringPhysician) {
        this.referringPhysician = referringPhysician;
    }
}
