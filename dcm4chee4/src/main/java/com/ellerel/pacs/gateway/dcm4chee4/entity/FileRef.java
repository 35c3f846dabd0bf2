/*
 * Maps the file_ref columns to fields marked neither insertable nor updatable, so JPA never writes
 * them. This entity owns the one-to-one through instance_fk, and Instance.fileRef mirrors it with
 * mappedBy. InstanceServiceImpl reads only the filesystem, path and transfer-syntax getters.
 */
package com.ellerel.pacs.gateway.dcm4chee4.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Read-only mapping of a file_ref row: where an instance is stored, relative to the URI of its
 * filesystem.
 */
@Entity
@Table(name = "file_ref")
public class FileRef {

    @Id
    @Column(unique = true, name = "pk", insertable = false, updatable = false)
    private Integer pk;

    /**
     * This side holds the join column; Instance's mappedBy "instance" names this field, so
     * renaming it breaks that mapping.
     */
    @OneToOne
    @JoinColumn(name = "instance_fk", insertable = false, updatable = false)
    private Instance instance;

    @ManyToOne
    @JoinColumn(name = "filesystem_fk", insertable = false, updatable = false)
    private FileSystem fileSystem;

    @Column(name = "filepath", insertable = false, updatable = false)
    private String filePath;

    @Column(name = "file_tsuid", insertable = false, updatable = false)
    private String fileTsUid;

    public FileSystem getFileSystem() {
        return fileSystem;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileTsUid() {
        return fileTsUid;
    }
}
