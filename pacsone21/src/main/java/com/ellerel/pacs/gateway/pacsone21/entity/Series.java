/*
 * Maps rows of the series table, links each series up to its Study and down to its image rows, and
 * declares the two filters that Study applies to its series list. Hibernate filters stay off until
 * a session enables them by name and binds their parameters, so without that step every series is
 * returned.
 */
package com.ellerel.pacs.gateway.pacsone21.entity;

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

@Entity
@Table(name = "series")
@FilterDefs({
        // Only names and parameter types are declared here; the SQL conditions sit on
        // Study.series, where modalities is bound as a list inside an in clause.
        @FilterDef(name = "disableModalitiesFilter", parameters = {
                @ParamDef(name = "modalities", type = "java.lang.String")
        }),
        @FilterDef(name = "disableSRSeriesFilter", parameters = {
                @ParamDef(name = "seriesDesc", type = "java.lang.String")
        })
})
public class Series
{
    @Id
    @Column(name = "uuid", insertable = false, updatable = false)
    private String uid;

    @Column(name = "seriesnumber", insertable = false, updatable = false)
    private Integer seriesNo;

    @Column(name = "description", insertable = false, updatable = false)
    private String description;

    @Column(name = "modality", insertable = false, updatable = false)
    private String modality;

    @Column(name = "studyuid", insertable = false, updatable = false)
    private String studyUid;

    @ManyToOne
    @JoinColumn(name = "studyuid")
    private Study study = null;

    // Loads image rows whose seriesuid equals this uid, as a mapping separate from Instance.series
    // rather than its inverse side.
    @OneToMany
    @JoinColumn(name = "seriesuid")
    private List<Instance> instance = new ArrayList<>();

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public Study getStudy()
    {
        return study;
    }

    public void setStudy(Study study)
    {
        this.study = study;
    }

    public List<Instance> getInstance()
    {
        return instance;
    }

    public void setInstance(List<Instance> instance)
    {
        this.instance = instance;
    }
}
