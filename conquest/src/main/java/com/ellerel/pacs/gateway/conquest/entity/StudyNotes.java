package com.ellerel.pacs.gateway.conquest.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Read-only view of the optional studynotes table: a row marks that its study has notes. Study
 * joins on its uid column, which holds the StudyInsta value.
 */
@Entity
@Table(name="studynotes")
public class StudyNotes {

	@Id
	@Column(name="id", insertable=false, updatable=false)
	private Long id;

	@Column(name="uid", insertable=false, updatable=false)
	private String uid;
}
