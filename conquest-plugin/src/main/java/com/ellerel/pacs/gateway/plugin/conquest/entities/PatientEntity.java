package com.ellerel.pacs.gateway.plugin.conquest.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Maps one row of DICOMPatients.
 */
@Entity
@Table(name = "DICOMPatients")
public class PatientEntity {

    // Patient ID is primary key in DICOMPatients table
    @Id
    @Column(name = "PatientID", nullable = false, unique = true)
    private String id;

    @Column(name = "PatientNam")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
