/*
 * Maps rows of the series table, linking each series to its Study through studyuid and to its
 * Instance rows through their seriesuid column. It also declares the two Hibernate filter
 * definitions that Study applies to its series collection: one drops series by modality, the other
 * by description.
 */
package com.ellerel.pacs.gateway.pacsone13.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.FilterDef;
import org.hibernate.annotations.FilterDefs;
import org.hibernate.annotations.ParamDef;

/**
 * Hibernate filters stay inactive until a session enables them and supplies a value for their
 * parameter; until then, every series is returned.
 */
@Entity
@Table(name = "series")
@FilterDefs(value = {
        @FilterDef(name = "disableModalitiesFilter", parameters = {
                @ParamDef(name = "modalities", type = "java.lang.String")
        }),
        @FilterDef(name = "disableSRSeriesFilter", parameters = {
                @ParamDef(name = "seriesDesc", type = "java.lang.String")
        })
})
public class Series {

    @Id
    @Column(name = "uid", insertable = false, updatable = false)
    private String uid;

    @Column(name = "number", insertable = false, updatable = false)
    private Integer seriesNo;

    @Column(name = "description", insertable = false, updatable = false)
    private String description;

    @Column(name = "modality", insertable = false, updatable = false)
    private String modality;

    @ManyToOne
    @JoinColumn(name="studyuid")
    private Study study = null;

    // studyuid is mapped both here and as the study join column. The read-only flags stop
    // Hibernate from writing the column twice.
    @Column(name = "studyuid", insertable = false, updatable = false)
    private String studyUid;

    @OneToMany
    @JoinColumn(name="seriesuid")
    private List<Instance> instance = new ArrayList<Instance>();


    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Study getStudy() {
        return study;
    }

    public void setStudy(Study study) {
        this.study = study;
    }

    public List<Instance> getInstance() {
        return instance;
    }

    public void setInstance(List<Instance> instance) {
        this.instance = instance;
    }
}
