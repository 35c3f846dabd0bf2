package com.ellerel.pacs.gateway.dcm4chee5.entity;

import com.ellerel.pacs.gateway.dcm4chee.entity.InstanceBase;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Read-only mapping of an instance row. Its series and location are loaded with it, since the
 * services read them after the entity manager is closed.
 */
@Entity
@Table(name = "instance")
public class Instance extends InstanceBase {
	@Column(name = "inst_no", insertable = false, updatable = false)
	private Integer instNo;

	@Column(name = "content_date", insertable = false, updatable = false)
	private String date;

	@Column(name = "content_time", insertable = false, updatable = false)
	private String time;

	@ManyToOne
	@JoinColumn(name = "series_fk", insertable = false, updatable = false)
	private Series series;

	@OneToOne(mappedBy = "instance")
	private Location location;

	public Series getSeries() {
		return series;
	}

	public Location getLocation() {
		return location;
	}
}
