package com.ellerel.pacs.gateway.pacsone21.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Read-only view of the "studynotes" table: a row marks that its study has notes. Study.notes
 * joins on the uuid column, which holds the study UID.
 */
@Entity
@Table(name = "studynotes")
public class StudyNotes
{

    @Id
    @Column(name = "id", insertable = false, updatable = false)
    private Long id;

    @Column(name = "uuid", insertable = false, updatable = false)
    private String uid;
}
