/*
 * Maps one row of the image table to a read-only instance record. It holds the instance's
 * identifiers, frame and bit counts, file path, date, time and transfer syntax, and links back to
 * its Series through the seriesuid column.
 */
package com.ellerel.pacs.gateway.pacsone13.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "image")
public class Instance {

    @Id
    @Column(name = "uid", insertable = false, updatable = false)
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
     * seriesuid is mapped twice, as this string and as the join column of series. Hibernate
     * accepts a repeated column only when one of the mappings is read-only, and the flags on this
     * field provide that.
     */
    @Column(name = "seriesuid", insertable = false, updatable = false)
    private String seriesUid;

    @Column(name = "path", insertable = false, updatable = false)
    private String path;
    @Column(name = "date", insertable = false, updatable = false)
    private String date;
    @Column(name = "time", insertable = false, updatable = false)
    private String time;

    @Column(name = "xfersyntax", insertable = false, updatable = false)
    private String fileTsUid;

    @ManyToOne
    @JoinColumn(name="seriesuid")
    private Series series = null;

    public Series getSeries() {
        return series;
    }

    public void setSeries(Series series) {
        this.series = series;
    }
}
