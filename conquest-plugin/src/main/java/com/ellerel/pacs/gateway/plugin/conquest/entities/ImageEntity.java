/*
 * Maps each row of the DICOMImages table to one image object keyed by its SOP instance UID, with
 * plain getters and setters for each column. A session can narrow image queries to a single UID by
 * enabling the filter declared on the class. When a study structure is built, image number drives
 * the sort order and the UID, SOP class UID and frame count are copied into the output.
 */
package com.ellerel.pacs.gateway.plugin.conquest.entities;

import java.math.BigInteger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Filter;
import org.hibernate.annotations.FilterDef;
import org.hibernate.annotations.FilterDefs;
import org.hibernate.annotations.Filters;
import org.hibernate.annotations.ParamDef;

@Entity
@Table(name = "DICOMImages")
@FilterDefs({
    // Enabling this filter on a session and setting its "uid" string parameter restricts every
    // query on this entity to rows with that SOP instance UID.
    @FilterDef(name = "imageFilterByUid", parameters = {
        @ParamDef(name = "uid", type = "string")
    })
})
@Filters({
    // The condition is raw SQL against the table column, not the Java field name, so a column
    // rename must be made here as well.
    @Filter(name = "imageFilterByUid", condition = ":uid = SOPInstanc")
})
public class ImageEntity {

    // UID field is primary key in DICOMImages table
    @Id
    @Column(name = "SOPInstanc", nullable = false, unique = true)
    private String uid;

    // Only a plain column; the entity's identity and lookups use the UID above, not this value.
    @Column(name = "ImageID")
    private BigInteger id;

    // Holds the parent series UID as a bare string rather than a mapped relation.
    @Column(name = "SeriesInst")
    private String seriesId;

    @Column(name = "SOPClassUI")
    private String sopClassUid;
    
    // Compared by subtraction when images are sorted, so ascending image number gives output
    // order.
    @Column(name = "ImageNumbe")
    private Integer imageNumber;
    
    @Column(name = "NumberOfFr")
    private Integer numberOfFrames;

    @Column (name = "ObjectFile")
    private String filename;

    @Column(name = "DeviceName")
    private String deviceName;


    public BigInteger getId() {
        return id;
    }

    public void setId(BigInteger id) {
        this.id = id;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
    
    public Integer getNumberOfFrames() {
        return numberOfFrames;
    }
    
    public void setNumberOfFrames(Integer numberOfFrames) {
        this.numberOfFrames = numberOfFrames;
    }

    public String getSopClassUid() {
        return sopClassUid;
    }

    public void setSopClassUid(String sopClassUid) {
        this.sopClassUid = sopClassUid;
    }

    public Integer getImageNumber() {
        return imageNumber;
    }

    public void setImageNumber(Integer imageNumber) {
        this.imageNumber = imageNumber;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
