/*
 * Maps rows of DICOMSeries to series objects keyed by SeriesInst. Each series points to its Study
 * through StudyInsta and holds its Instance rows through the same SeriesInst column. Two Hibernate
 * filters are declared here and applied both to Series queries and to Study.series, so a session
 * that enables them can drop series by modality or by description. A filter takes effect only once
 * it is enabled by name on the session with its parameter set.
 */
package com.ellerel.pacs.gateway.conquest.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Filter;
import org.hibernate.annotations.FilterDef;
import org.hibernate.annotations.FilterDefs;
import org.hibernate.annotations.Filters;
import org.hibernate.annotations.ParamDef;

@Entity
@Table(name="DICOMSeries")
@FilterDefs({
        @FilterDef(name="excludeModalitiesFilter",
                parameters={
                        @ParamDef( name="excludeModalities", type="java.lang.String")
                }
        ),
        @FilterDef(name="excludeSeriesDescFilter",
                parameters={
                        @ParamDef( name="excludeSeriesDesc", type="java.lang.String")
                }
        )
})
@Filters({
        // Rows with a null modality or a null description always pass. The description test
        // lowercases the column but not the parameter, so excludeSeriesDesc must be lowercase: a
        // stored description of Scout is dropped only when the parameter is scout.
        @Filter(name="excludeModalitiesFilter", condition="(modality is null or modality not in (:excludeModalities))"),
        @Filter(name="excludeSeriesDescFilter", condition="(SeriesDesc is null or lower(SeriesDesc) != :excludeSeriesDesc)")
})
public class Series {

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Id
    @Column(name="SeriesInst", insertable=false, updatable=false)
    private String uid;
    @Column(name="SeriesNumb", insertable=false, updatable=false)
    private String seriesNo;
    @Column(name="SeriesDesc", insertable=false, updatable=false)
    private String description;
    @Column(name="Modality", insertable=false, updatable=false)
    private String modality;
    @Column(name="StudyInsta", insertable=false, updatable=false)
    private String studyUid;


    @ManyToOne
    @JoinColumn(name="StudyInsta")
    private Study study = null;

    public Study getStudy() {
        return study;
    }

    public void setStudy(Study study) {
        this.study = study;
    }

    @OneToMany()
    @JoinColumn(name="SeriesInst")
    private List<Instance> instance = new ArrayList<Instance>();

    public List<Instance> getInstance() {
        return instance;
    }

    public void setInstance(List<Instance> instance) {
        this.instance = instance;
    }
}
