/*
 * Maps the studynotes table read-only, exposing only its key and the owning study's key.
 * StudyNotesDaoJpa counts its rows to detect support.
 */
package com.ellerel.pacs.gateway.dcm4chee.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "studynotes")
public class StudyNotes {
    /**
     * As in InstanceBase, both columns are excluded from generated inserts and updates.
     */
    @Id
    @Column(unique = true, name = "pk", insertable = false, updatable = false)
    private int pk;

    @Column(name = "study_fk", insertable = false, updatable = false)
    private int studyFk;

    public int getPk() {
        return pk;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getStudyFk() {
        return studyFk;
    }

    public void setStudyFk(int studyFk) {
        this.studyFk = studyFk;
    }
}
