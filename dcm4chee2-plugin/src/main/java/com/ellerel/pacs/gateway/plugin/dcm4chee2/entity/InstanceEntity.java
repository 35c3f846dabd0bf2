package com.ellerel.pacs.gateway.plugin.dcm4chee2.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * <p>
 * dcm4chee2 SOP instances database repository entity. Designates DICOM image instance.
 * </p>
 */
@Entity
@Table(name = "instance")
public class InstanceEntity
{
    /**
     * <p>
     * SOP instances database table row primary key.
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
     * SOP class UID.
     * </p>
     */
    @Column(name = "sop_cuid",
            insertable = false,
            updatable = false)
    private String sopClassUID;

    /**
     * <p>
     * SOP instance UID.
     * </p>
     */
    @Column(name = "sop_iuid",
            insertable = false,
            updatable = false)
    private String sopInstanceUID;

    /**
     * <p>
     * SOP instance number.
     * </p>
     */
    @Column(name = "inst_no",
            insertable = false,
            updatable = false)
    private String instanceNumber;

    /**
     * <p>
     * Foreign key of the series database table row, owner of this SOP instance.
     * </p>
     */
    @Column(name = "series_fk",
            insertable = false,
            updatable = false)
    private Integer seriesFk;

    /**
     * <p>
     * One to one relationship to SOP instance file, {@link FileEntity}. May be null.
     * </p>
     */
    @NotFound(action = NotFoundAction.IGNORE)
    @OneToOne(mappedBy = "instance")
    private FileEntity file;

    /**
     * <p>
     * Many to one relationship to series entity {@link SeriesEntity}.
     * </p>
     */
    @ManyToOne
    @JoinColumn(name = "series_fk")
    private SeriesEntity series;


    /**
     * <p>
     * Constructor.
     * </p>
     */
    public InstanceEntity()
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


    public String getSopClassUID()
    {
        return sopClassUID;
    }


    public void setSopClassUID(String sopClassUID)
    {
        this.sopClassUID = sopClassUID;
    }


    public String getSopInstanceUID()
    {
        return sopInstanceUID;
    }


    public void setSopInstanceUID(String sopInstanceUID)
    {
        this.sopInstanceUID = sopInstanceUID;
    }


    /**
     * The instance number is stored as a string. SeriesEntity orders instances by it lexically, so
     * "10" sorts before "9".
     */
    public String getInstanceNumber()
    {
        return instanceNumber;
    }


    public void setInstanceNumber(String instanceNumber)
    {
        this.instanceNumber = instanceNumber;
    }


    /**
     * This value and getSeries both map series_fk. The column may be mapped twice only because
     * this copy is read-only, so the relationship is what writes it.
     */
    public Integer getSeriesFk()
    {
        return seriesFk;
    }


    public void setSeriesFk(Integer seriesFk)
    {
        this.seriesFk = seriesFk;
    }


    /**
     * This returns null when no files row references this instance. NotFound IGNORE makes a
     * missing target resolve to null instead of throwing. This is the inverse side, so setFile
     * writes no column.
     */
    public FileEntity getFile()
    {
        return file;
    }


    public void setFile(FileEntity file)
    {
        this.file = file;
    }


    /**
     * This relationship is the writable mapping of series_fk; getSeriesFk reads the same column.
     */
    public SeriesEntity getSeries()
    {
        return series;
    }


    public void setSeries(SeriesEntity series)
    {
        this.series = series;
    }
}
