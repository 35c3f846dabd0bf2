package com.ellerel.pacs.gateway.dcm4chee4.entity;

import com.ellerel.pacs.gateway.dcm4chee.entity.InstanceBase;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Read-only mapping of a dcm4chee4 instance row. replaced is numeric (0 for the current object),
 * since the queries compare it with 0. Its series and file are loaded with it.
 */
@Entity
@Table(name = "instance")
public class Instance extends InstanceBase {

    @Column(name = "replaced", insertable = false, updatable = false)
    private Integer replaced;

    @Column(name = "inst_no", insertable = false, updatable = false)
    private String instNo;

    @Column(name = "content_date", insertable = false, updatable = false)
    private String date;

    @Column(name = "content_time", insertable = false, updatable = false)
    private String time;

    @ManyToOne
    @JoinColumn(name = "series_fk", insertable = false, updatable = false)
    private Series series;

    @OneToOne(mappedBy = "instance")
    private FileRef fileRef;

    public Series getSeries() {
        return series;
    }

    public FileRef getFileRef() {
        return fileRef;
    }
}
