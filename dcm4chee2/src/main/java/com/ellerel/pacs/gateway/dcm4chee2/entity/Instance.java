/*
 * Adds to the shared instance base the instance number, the content date-time, the owning series
 * and the file rows of a dcm4chee2 instance. The series loads through the default eager
 * many-to-one, while the instance DAO fetches the files in its query. Both can then be read after
 * the entity manager closes.
 */
package com.ellerel.pacs.gateway.dcm4chee2.entity;

import com.ellerel.pacs.gateway.dcm4chee.entity.InstanceBase;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Read-only mapping of a dcm4chee2 instance row, with the files that store it.
 */
@Entity
@Table(name = "instance")
public class Instance extends InstanceBase {

    @Column(name = "inst_no", insertable = false, updatable = false)
    private String instNo;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "content_datetime", insertable = false, updatable = false)
    private Date dateTime;

    @ManyToOne
    @JoinColumn(name = "series_fk", insertable = false, updatable = false)
    private Series series;

    /**
     * mappedBy names File.instance, which holds the foreign key, and this side is lazy by default.
     */
    @OneToMany(mappedBy = "instance")
    private List<File> files;

    public Series getSeries() {
        return series;
    }

    public List<File> getFiles() {
        return files;
    }
}
