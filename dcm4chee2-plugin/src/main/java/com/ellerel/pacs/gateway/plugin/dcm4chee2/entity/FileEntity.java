package com.ellerel.pacs.gateway.plugin.dcm4chee2.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * <p>
 * dcm4chee2 file database repository entity. Represents a {@link InstanceEntity} to
 * {@link FileSystemEntity} link, used to locate an image file on the disk.
 * </p>
 */
@Entity
@Table(name = "files")
public class FileEntity
{
    /**
     * <p>
     * SOP instance files database table row primary key.
     * </p>
     */
    @Id
    @Column(unique = true,
            name = "pk",
            insertable = false,
            updatable = false)
    private Integer pk;

    /**
     * <p>
     * File system database table link. Database table row primary key foreign key.
     * </p>
     */
    @OneToOne
    @JoinColumn(name = "filesystem_fk")
    private FileSystemEntity fileSystem;

    /**
     * <p>
     * SOP instances database table link. Database table row primary key foreign key.
     * </p>
     */
    @OneToOne
    @JoinColumn(name = "instance_fk")
    private InstanceEntity instance;

    /**
     * <p>
     * SOP instance file path, relative to the file system directory path.
     * </p>
     */
    @Column(name = "filepath",
            insertable = false,
            updatable = false)
    private String filePath;

    /**
     * <p>
     * SOP instance file data transfer syntax UID.
     * </p>
     */
    @Column(name = "file_tsuid",
            insertable = false,
            updatable = false)
    private String transferSyntaxUID;


    /**
     * <p>
     * Constructor.
     * </p>
     */
    public FileEntity()
    {
    }


    /**
     * The key is mapped read-only (not insertable or updatable), so setting it changes only the
     * loaded object and is never written.
     */
    public Integer getPk()
    {
        return pk;
    }


    public void setPk(Integer pk)
    {
        this.pk = pk;
    }


    /**
     * Joined through filesystem_fk. The directory path of this file system is the base that
     * getFilePath is relative to.
     */
    public FileSystemEntity getFileSystem()
    {
        return fileSystem;
    }


    public void setFileSystem(FileSystemEntity fileSystem)
    {
        this.fileSystem = fileSystem;
    }


    /**
     * This is the owning side of the file-instance link through instance_fk. InstanceEntity.file
     * is the inverse side, mapped by this field.
     */
    public InstanceEntity getInstance()
    {
        return instance;
    }


    public void setInstance(InstanceEntity instance)
    {
        this.instance = instance;
    }


    /**
     * The path is relative, so combine it with the file system directory path to get the file's
     * full location.
     */
    public String getFilePath()
    {
        return filePath;
    }


    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }


    /**
     * The column is read-only, so the setter does not persist a new value.
     */
    public String getTransferSyntaxUID()
    {
        return transferSyntaxUID;
    }


    public void setTransferSyntaxUID(String transferSyntaxUID)
    {
        this.transferSyntaxUID = transferSyntaxUID;
    }

}
