package com.ellerel.pacs.gateway.dcm4chee4.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Read-only mapping of a filesystem row: the URI (file:...) that file paths are relative to.
 */
@Entity
@Table(name = "filesystem")
public class FileSystem {

    @Id
    @Column(unique = true, name = "pk", insertable = false, updatable = false)
    private Integer pk;

    @Column(name = "fs_uri", insertable = false, updatable = false)
    private String fsUri;

    public String getFsUri() {
        return fsUri;
    }
}
