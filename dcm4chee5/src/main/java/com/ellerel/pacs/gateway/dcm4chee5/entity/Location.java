/*
 * Maps one row of the location table to an entity that links a stored file to its instance through
 * a storage id, a relative path and a transfer syntax UID; the instance services join the storage
 * id's file-system URI with this path to build the instance path.
 */
package com.ellerel.pacs.gateway.dcm4chee5.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "location")
public class Location {
	/**
	 * Every plain column is marked insertable=false and updatable=false, so JPA reads these values
	 * but never writes them; only the instance_fk join column has no such flag.
	 */
	@Id
	@Column(unique = true, name = "pk", insertable = false, updatable = false)
	private Integer pk;
	
	@Column(name = "storage_id", insertable = false, updatable = false)
	private String storageId;

	@OneToOne
	@JoinColumn(name = "instance_fk")
	private Instance instance;
	
	@Column(name = "storage_path", insertable = false, updatable = false)
	private String filePath;
	
	@Column(name = "tsuid", insertable = false, updatable=false)
	private String fileTsUid;
	
	public Integer getPk() {
		return pk;
	}
	
	public void setPk(Integer pk) {
		this.pk = pk;
	}
	
	public String getStorageId() {
		return storageId;
	}
	
	public void setStorageId(String storageId) {
		this.storageId = storageId;
	}

	public Instance getInstance() {
		return instance;
	}
	
	public void setInstance(Instance instance) {
		this.instance = instance;
	}
		
	public String getFilePath() {
		return filePath;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public String getFileTsUid() {
		return fileTsUid;
	}
	
	public void setFileTsUid(String fileTsUid) {
		this.fileTsUid = fileTsUid;
	}
}
