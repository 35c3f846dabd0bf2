/*
 * Maps rows of the patient table, keyed by origid, as a read-only record of name, birth date and
 * sex; Study reaches it through its patientid join column, matched against origid.
 */
package com.ellerel.pacs.gateway.pacsone21.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "patient")
public class Patient implements Serializable
{
    @Id
    @Column(name = "origid", insertable = false, updatable = false)
    private String id;

    @Column(name = "lastname", insertable = false, updatable = false)
    private String lastname;

    @Column(name = "firstname", insertable = false, updatable = false)
    private String firstname;

    @Column(name = "birthdate", insertable = false, updatable = false)
    private String birthdate;

    @Column(name = "sex", insertable = false, updatable = false)
    private String sex;
}
