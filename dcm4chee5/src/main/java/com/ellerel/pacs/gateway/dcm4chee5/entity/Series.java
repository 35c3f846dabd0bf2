/*
 * Maps a series row for reads and links it both ways: up to its Study through study_fk, and down
 * to its Instance rows, whose series field owns that link.
 */
package com.ellerel.pacs.gateway.dcm4chee5.entity;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Read-only mapping of a series row. study_fk is mapped twice: as the number the queries compare
 * and as the study relation.
 */
@Entity
@Table(name = "series")
public class Series {
	@Id
	@Column(unique = true, name = "pk", insertable = false, updatable = false)
	private Integer pk;

	@Column(name = "series_iuid", insertable = false, updatable = false)
	private String uid;

	@Column(name = "series_no", insertable = false, updatable = false)
	private Integer seriesNo;

	@Column(name = "modality", insertable = false, updatable = false)
	private String modality;

	@Column(name = "series_desc", insertable = false, updatable = false)
	private String description;

	@Column(name = "src_aet", insertable = false, updatable = false)
	private String srcAETitle;

	/**
	 * Both mappings of study_fk are read-only, so JPA never has two writable mappings for one
	 * column.
	 */
	@Column(name = "study_fk", insertable = false, updatable = false)
	private Integer studyFk;

	@ManyToOne
	@JoinColumn(name = "study_fk", insertable = false, updatable = false)
	private Study study;

	/**
	 * This list is filled from Instance.series, so the instance table's series_fk decides which
	 * instances belong here; this side has no column of its own.
	 */
	@OneToMany(mappedBy = "series")
	private List<Instance> instance;

	public Study getStudy() {
		return study;
	}
}
