/*
 * Maps a study row for reads and ties it to its patient, the referring physician's name, its
 * series and any note rows. Only the patient link has a getter, which other code follows to the
 * patient's ID and name.
 */
package com.ellerel.pacs.gateway.dcm4chee5.entity;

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
 * Read-only mapping of a study row. Date and time are the archive's text (yyyyMMdd, HHmmss.SSS).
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

	@Column(name = "study_date", insertable = false, updatable = false)
	private String date;

	@Column(name = "study_time", insertable = false, updatable = false)
	private String time;

	@Column(name = "study_desc", insertable = false, updatable = false)
	private String description;

	@Column(name = "accession_no", insertable = false, updatable = false)
	private String accessionNumber;

	/**
	 * Unlike the date and time text columns, created_time is read as a full java.util.Date
	 * timestamp.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "created_time", insertable = false, updatable = false)
	private Date createdTime;

	/**
	 * patient_fk picks one Patient row, and many studies may share it.
	 */
	@ManyToOne
	@JoinColumn(name = "patient_fk", insertable = false, updatable = false)
	private Patient patient;

	/**
	 * This is a second link into person_name, separate from the patient's own name link, and it
	 * holds the referring physician.
	 */
	@ManyToOne
	@JoinColumn(name = "ref_phys_name_fk", insertable = false, updatable = false)
	private PersonName refPhysName;

	/**
	 * This list is filled from Series.study, so series are found by their study_fk; this side maps
	 * no column.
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
