/*
 * Maps read-only instance columns shared by entity subclasses: the key, the SOP class and instance
 * UIDs, and the owning series key.
 */
package com.ellerel.pacs.gateway.dcm4chee.entity;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public class InstanceBase {

    /**
     * Every column here is neither insertable nor updatable, so values set through these setters
     * are left out of the insert and update SQL that JPA generates.
     */
    @Id
    @Column(unique = true, name = "pk" , insertable = false, updatable = false)
    private Integer pk;

    @Column(name="sop_cuid", insertable = false, updatable = false)
    private String sopCuid;

    @Column(name="sop_iuid", insertable = false, updatable = false)
    private String sopIuid;

    /**
     * Holds the raw foreign key value; no relationship to a series entity is mapped here.
     */
    @Column(name = "series_fk", insertable = false, updatable = false)
    private Integer seriesFk;

    public Integer getPk() {
        return pk;
    }

    public void setPk(Integer pk) {
        this.pk = pk;
    }

    public String getSopCuid() {
        return sopCuid;
    }

    public void setSopCuid(String sopCuid) {
        this.sopCuid = sopCuid;
    }

    public String getSopIuid() {
        return sopIuid;
    }

    public void setSopIuid(String sopIuid) {
        this.sopIuid = sopIuid;
    }

    public Integer getSeriesFk() {
        return seriesFk;
    }

    public void setSeriesFk(Integer seriesFk) {
        this.seriesFk = seriesFk;
    }
}
