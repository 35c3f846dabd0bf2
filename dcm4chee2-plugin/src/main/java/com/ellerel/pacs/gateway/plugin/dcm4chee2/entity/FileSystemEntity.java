package com.ellerel.pacs.gateway.plugin.dcm4chee2.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * <p>
 * dcm4chee2 file system database repository entity. Used to identify base path of the
 * {@link FileEntity} item.
 * </p>
 */
@Entity
@Table(name = "filesystem")
public class FileSystemEntity
{
    /**
     * <p>
     * File system database table row primary key.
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
     * File system directory base path.
     * </p>
     */
    @Column(name = "dirpath",
            insertable = false,
            updatable = false)
    private String dirPath;


    /**
     * <p>
     * Constructor.
     * </p>
     */
    public FileSystemEntity()
    {
    }


    /**
     * Both columns of this entity are excluded from inserts and updates, so the setters change
     * only the in-memory object.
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
     * The path may itself be relative. DataUtil.buildPathString then places such a result under a
     * default storage path.
     */
    public String getDirPath()
    {
        return dirPath;
    }


    public void setDirPath(String dirPath)
    {
        this.dirPath = dirPath;
    }

}
