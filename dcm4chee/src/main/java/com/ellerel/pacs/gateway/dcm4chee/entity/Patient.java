package com.ellerel.pacs.gateway.dcm4chee.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Read-only mapping of a patient row of dcm4chee2 and dcm4chee4. The identifier is pk, so "id" is
 * the patient ID; the name is one DICOM person name (FAMILY^GIVEN).
 */
@Entity
@Table(name = "patient")
public class Patient {

    @Id
    @Column(unique = true, name = "pk", insertable = false, updatable = false)
    private Integer pk;

    @Column(name = "pat_id", insertable = false, updatable = false)
    private String id;

    @Column(name = "pat_name", insertable = false, updatable = false)
    private String name;

    @Column(name = "pat_birthdate", insertable = false, updatable = false)
    private String birthdate;

    @Column(name = "pat_sex", insertable = false, updatable = false)
    private String sex;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
