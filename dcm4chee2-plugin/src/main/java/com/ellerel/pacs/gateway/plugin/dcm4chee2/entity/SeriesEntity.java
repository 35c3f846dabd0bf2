package com.ellerel.pacs.gateway.plugin.dcm4chee2.entity;

import java.util.Collections;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * <p>
 * dcm4chee2 series database repository entity. Designates DICOM series item.
 * </p>
 */
@Entity
@Table(name = "series")
public class SeriesEntity
{
    /**
     * <p>
     * Series database table row primary key.
     * </p>
     */
    @Id
    @Column(unique = true,
            name = "pk",
            insertable = false,
            updatable = false)
    private Integer pk;

    /**
     * <p>
     * Foreign key of the study database table row, owner of this series.
     * </p>
     */
    @Column(name = "study_fk",
            insertable = false,
            updatable = false)
    private Integer studyFk;

    /**
     * <p>
     * Source application entity attribute value.
     * </p>
     */
    @Column(name = "src_aet",
            insertable = false,
            updatable = false)
    private String sourceAET;

    /**
     * <p>
     * Series modality attribute value.
     * </p>
     */
    @Column(name = "modality",
            insertable = false,
            updatable = false)
    private String modality;

    /**
     * <p>
     * Series instance UID.
     * </p>
     */
    @Column(name = "series_iuid",
            insertable = false,
            updatable = false)
    private String uid;

    /**
     * <p>
     * Series description attribute value.
     * </p>
     */
    @Column(name = "series_desc",
            insertable = false,
            updatable = false)
    private String description;

    /**
     * <p>
     * Series number.
     * </p>
     */
    @Column(name = "series_no",
            insertable = false,
            updatable = false)
    private String seriesNumber;

    /**
     * <p>
     * One to many relationship to series instances entity {@link InstanceEntity}. Empty by default.
     * Sorted by {@link InstanceEntity#instanceNumber}.
     * </p>
     */
    @OneToMany(mappedBy = "series")
    @OrderBy("instanceNumber ASC")
    private Set<InstanceEntity> instances = Collections.emptySet();

    /**
     * <p>
     * Many to one relationship to the study entity {@link StudyEntity}.
     * </p>
     */
    @ManyToOne
    @JoinColumn(name = "study_fk")
    private StudyEntity study;


    /**
     * <p>
     * Constructor.
     * </p>
     */
    public SeriesEntity()
    {
    }


    public Integer getPk()
    {
        return pk;
    }


    public void setPk(Integer pk)
    {
        this.pk = pk;
    }


    /**
     * This value and getStudy share study_fk. Only the study relationship is writable; this copy
     * is read-only.
     */
    public Integer getStudyFk()
    {
        return studyFk;
    }


    public void setStudyFk(Integer studyFk)
    {
        this.studyFk = studyFk;
    }


    public String getSourceAET()
    {
        return sourceAET;
    }


    public void setSourceAET(String sourceAET)
    {
        this.sourceAET = sourceAET;
    }


    public String getModality()
    {
        return modality;
    }


    public void setModality(String modality)
    {
        this.modality = modality;
    }


    public String getUid()
    {
        return uid;
    }


    public void setUid(String uid)
    {
        this.uid = uid;
    }


    public String getDescription()
    {
        return description;
    }


    public void setDescription(String description)
    {
        this.description = description;
    }


    public String getSeriesNumber()
    {
        return seriesNumber;
    }


    public void setSeriesNumber(String seriesNumber)
    {
        this.seriesNumber = seriesNumber;
    }


    /**
     * The field starts as Collections.emptySet, which is immutable, so adding to it before a
     * loaded or set value replaces it throws UnsupportedOperationException. Loaded instances are
     * ordered by the string instance number, so "10" comes before "2".
     */
    public Set<InstanceEntity> getInstances()
    {
        return instances;
    }


    /**
     * This is the inverse side mapped by InstanceEntity.series. Replacing the set does not change
     * any instance's series_fk. Pass a mutable set if callers add to it later.
     */
    public void setInstances(Set<InstanceEntity> instances)
    {
        this.instances = instances;
    }


    /**
     * This relationship is the writable mapping of study_fk.
     */
    public StudyEntity getStudy()
    {
        return study;
    }


    public void setStudy(StudyEntity study)
    {
        this.study = study;
    }
}
