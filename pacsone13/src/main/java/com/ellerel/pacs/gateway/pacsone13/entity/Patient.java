/*
 * Maps rows of the patient table to read-only patient records keyed by the origid column, which
 * Study joins to through its patientid column.
 */
package com.ellerel.pacs.gateway.pacsone13.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "patient")
public class Patient implements Serializable {

    @Id
    @Column(name = "origid", insertable = false, updatable = false)
    private String id;

    /**
     * None of the columns is insertable or updatable, so persisting or merging a Patient writes
     * none of these fields.
     */
    @Column(name = "lastname", insertable = false, updatable = false)
    private String lastname;

    @Column(name = "firstname", insertable = false, updatable = false)
    private String firstname;

    @Column(name = "birthdate", insertable = false, updatable = false)
    private String birthdate;

    @Column(name = "sex", insertable = false, updatable = false)
    private String sex;

}
