/*
 * Maps rows of the DICOMPatients table, keyed by PatientID, to read-only patient objects that
 * Study and Instance reach through their own join columns.
 */
package com.ellerel.pacs.gateway.conquest.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="DICOMPatients")
public class Patient implements Serializable {

	/**
	 * Every column is non-insertable and non-updatable, so setName changes only the loaded object
	 * and is never written back.
	 */
	@Id
    @Column(name="PatientID", insertable=false, updatable=false)
	private String id;
	@Column(name="PatientNam", insertable=false, updatable=false)
	private String name;
    @Column(name="PatientBir", insertable=false, updatable=false)
	private String birthdate;
    @Column(name="PatientSex", insertable=false, updatable=false)
	private String sex;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
