package com.ellerel.pacs.gateway.plugin.dcm4chee2.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * <p>
 * dcm4chee2 patient database repository entity. The key is pk, so "id" is the patient ID.
 * </p>
 */
@Entity
@Table(name = "patient")
public class PatientEntity
{
    @Id
    @Column(unique = true,
            name = "pk",
            insertable = false,
            updatable = false)
    private Integer pk;

    /**
     * <p>
     * Patient ID attribute value.
     * </p>
     */
    @Column(name = "pat_id",
            insertable = false,
            updatable = false)
    private String id;

    /**
     * <p>
     * Patient name attribute value, a DICOM person name (FAMILY^GIVEN).
     * </p>
     */
    @Column(name = "pat_name",
            insertable = false,
            updatable = false)
    private String name;


    public String getId()
    {
        return id;
    }


    public String getName()
    {
        return name;
    }
}
