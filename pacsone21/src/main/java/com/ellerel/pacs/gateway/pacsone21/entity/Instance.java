/*
 * Maps each row of the image table to a read-only object, since every plain column is marked
 * non-insertable and non-updatable and Hibernate only reads them. The series link loads the owning
 * Series through the seriesuid column.
 */
package com.ellerel.pacs.gateway.pacsone21.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "image")
public class Instance
{
    @Id
    @Column(name = "uuid", insertable = false, updatable = false)
    private String sopIuid;

    @Column(name = "sopclass", insertable = false, updatable = false)
    private String sopCuid;

    @Column(name = "instance", insertable = false, updatable = false)
    private String instNo;

    @Column(name = "numframes", insertable = false, updatable = false)
    private String numFrames;

    @Column(name = "bitsstored", insertable = false, updatable = false)
    private String bitsStored;

    /**
     * seriesuid is mapped twice, here and by the series join below; keeping this copy
     * non-insertable and non-updatable leaves the join as the single writable mapping, which lets
     * Hibernate accept the repeated column.
     */
    @Column(name = "seriesuid", insertable = false, updatable = false)
    private String seriesUid;

    @Column(name = "path", insertable = false, updatable = false)
    private String path;

    @Column(name = "instancedate", insertable = false, updatable = false)
    private String date;

    @Column(name = "instancetime", insertable = false, updatable = false)
    private String time;

    @Column(name = "xfersyntax", insertable = false, updatable = false)
    private String fileTsUid;

    @ManyToOne
    @JoinColumn(name = "seriesuid")
    private Series series = null;

    public Series getSeries()
    {
        return series;
    }

    public void setSeries(Series series)
    {
        this.series = series;
    }
}
