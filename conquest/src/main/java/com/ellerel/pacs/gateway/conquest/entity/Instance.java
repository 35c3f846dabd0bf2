/*
 * Maps rows of the DICOMImages table to read-only instance objects keyed by the SOP instance UID.
 * Each one links many-to-one to its Patient through ImagePat and to its Series through SeriesInst.
 * Series.instance reaches the same rows through that SeriesInst column.
 */
package com.ellerel.pacs.gateway.conquest.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name="DICOMImages")
public class Instance {
	@Id
	@Column(name="SOPInstanc", insertable=false, updatable=false)
	private String sopIuid;
	@Column(name="SOPClassUI", insertable=false, updatable=false)
	private String sopCuid;
	@Column(name="ImageNumbe", insertable=false, updatable=false)
	private String instNo;
	@Column(name="NumberOfFr", insertable=false, updatable=false)
	private String numFrames;
	@Column(name="AcqNumber", insertable=false, updatable=false)
	private String acqNo;
	@Column(name="BitsStored", insertable=false, updatable=false)
	private String bitsStored;
	/**
	 * ImagePat and SeriesInst are mapped twice: as plain strings here and as the join columns
	 * below. Marking the string fields non-insertable and non-updatable keeps Hibernate from
	 * rejecting the repeated column.
	 */
	@Column(name="ImagePat", insertable=false, updatable=false)
	private String patientId;
	@Column(name="SeriesInst", insertable=false, updatable=false)
	private String seriesUid;
	@Column(name="ObjectFile", insertable=false, updatable=false)
	private String path;
	@Column(name="DeviceName", insertable=false, updatable=false)
	private String device;
	@Column(name="ImageDate", insertable=false, updatable=false)
	private String date;
	@Column(name="ImageTime", insertable=false, updatable=false)
	private String time;

	@ManyToOne
	@JoinColumn(name="ImagePat")
	private Patient patient = null;

	@ManyToOne
	@JoinColumn(name="SeriesInst")
	private Series series = null;

	public Series getSeries() {
		return series;
	}

	public void setSeries(Series series) {
		this.series = series;
	}

}
