/*
 * Maps rows of DICOMStudies to study objects keyed by StudyInsta. Each study links to its Patient
 * through PatientID, to its Series through StudyInsta and to StudyNotes through their uid column.
 * Every scalar column is read-only, and patientId repeats the PatientID join column as a plain
 * string.
 */
package com.ellerel.pacs.gateway.conquest.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Filter;
import org.hibernate.annotations.Filters;

@Entity
@Table(name="DICOMStudies")
public class Study implements Serializable {

	@Id
    @Column(unique=true, name="StudyInsta", insertable=false, updatable=false)
	private String uid;
	@Column(name="StudyDate", insertable=false, updatable=false)
	private String date;
	@Column(name="StudyTime", insertable=false, updatable=false)
	private String time;
    @Column(name="StudyID", insertable=false, updatable=false)
	private String id;
	@Column(name="StudyDescr", insertable=false, updatable=false)
	private String description;
	@Column(name="AccessionN", insertable=false, updatable=false)
	private String accessionNumber;
	@Column(name="ReferPhysi", insertable=false, updatable=false)
	private String referingPhysician;
	@Column(name="StudyModal", insertable=false, updatable=false)
	private String modalities;

	@Column(name="PatientID", insertable=false, updatable=false)
	private String patientId;

	@ManyToOne
    @JoinColumn(name="PatientID")
	private Patient patient = null;

	/**
	 * These conditions repeat those on Series and use the same filter names. Enabling
	 * excludeModalitiesFilter or excludeSeriesDescFilter on the session therefore trims this list
	 * as well as direct Series queries. With no filter enabled, every series row of the study is
	 * loaded.
	 */
	@OneToMany
    @JoinColumn(name="StudyInsta")
    @Filters({
            @Filter(name="excludeModalitiesFilter", condition="(modality is null or modality not in (:excludeModalities))"),
            @Filter(name="excludeSeriesDescFilter", condition="(SeriesDesc is null or lower(SeriesDesc) != :excludeSeriesDesc)")
    })
    @OrderBy("series_no")
	private List<Series> series = new ArrayList<Series>();

	/**
	 * Notes rows whose uid column equals this study's uid.
	 */
	@OneToMany
	@JoinColumn(name="uid")
	private List<StudyNotes> notes = new ArrayList<StudyNotes>();

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public List<Series> getSeries() {
		return series;
	}

	public void setSeries(List<Series> series) {
		this.series = series;
	}

}
