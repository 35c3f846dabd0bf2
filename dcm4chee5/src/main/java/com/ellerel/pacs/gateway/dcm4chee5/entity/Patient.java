/*
 * Maps the patient row for reads only, since no column is ever inserted or updated. It reaches the
 * patient's ID and name through two many-to-one links, which other code follows by way of
 * Study.getPatient.
 */
package com.ellerel.pacs.gateway.dcm4chee5.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Read-only mapping of a patient row; its ID and name live in the patient_id and person_name
 * tables.
 */
@Entity
@Table(name = "patient")
public class Patient {
	@Id
	@Column(unique = true, name = "pk", insertable = false, updatable = false)
	private Integer pk;

	@Column(name = "pat_birthdate", insertable = false, updatable = false)
	private String birthdate;

	@Column(name = "pat_sex", insertable = false, updatable = false)
	private String sex;

	/**
	 * The patient_id_fk value selects exactly one PatientId row, and a null key leaves this link
	 * null.
	 */
	@ManyToOne
	@JoinColumn(name = "patient_id_fk", insertable = false, updatable = false)
	private PatientId patientId;

	@ManyToOne
	@JoinColumn(name = "pat_name_fk", insertable = false, updatable = false)
	private PersonName personName;

	public PatientId getPatientId() {
		return patientId;
	}

	public PersonName getPersonName() {
		return personName;
	}
}
