/*
 * Maps a patient_id row for reads only and exposes just the pat_id text through getId; Patient
 * reaches it by its patient_id_fk link.
 */
package com.ellerel.pacs.gateway.dcm4chee5.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Read-only mapping of a patient_id row.
 */
@Entity
@Table(name = "patient_id")
public class PatientId {
	@Id
	@Column(unique = true, name = "pk", insertable = false, updatable = false)
	private Integer pk;

	@Column(name = "pat_id", insertable = false, updatable = false)
	private String id;

	public String getId() {
		return id;
	}
}
