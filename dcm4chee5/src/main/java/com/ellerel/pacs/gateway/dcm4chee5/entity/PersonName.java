/*
 * Read-only JPA view of the person_name table, holding a key plus the given and family name parts
 * that the instance service turns into patient first, last and full names.
 */
package com.ellerel.pacs.gateway.dcm4chee5.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "person_name")
public class PersonName {
	/**
	 * The key is a primitive int, so an entity whose key was never set reports 0 rather than null.
	 */
	@Id
	@Column(unique = true, name = "pk", insertable = false, updatable = false)
	private int pk;
	
	@Column(name = "family_name", insertable = false, updatable = false)
	private String familyName;

	@Column(name = "given_name", insertable = false, updatable = false)
	private String givenName;

	public int getPk() {
		return pk;
	}
	
	public void setPk(int pk) {
		this.pk = pk;
	}
	
	public String getFamilyName() {
		return familyName;
	}
	
	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}
	
	public String getGivenName() {
		return givenName;
	}
	
	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}
	
}
