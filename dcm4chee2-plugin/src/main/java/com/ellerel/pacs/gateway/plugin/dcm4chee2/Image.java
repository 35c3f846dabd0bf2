/*
 * Resolves a stored DICOM instance, given its study, series and instance UIDs, to a file on the
 * local file system and returns either the path or an open stream on it. Each lookup finds the
 * instance record through the DAO, joins its file system directory and file path, maps the result
 * to a local location, URL-decodes it and checks that the file exists. The context comes from the
 * Config constructor, or BaseAPI builds it lazily on first use through createContext.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee2;

import com.ellerel.pacs.gateway.plugin.dcm4chee2.entity.InstanceEntity;
import com.ellerel.pacs.gateway.plugin.dcm4chee2.exception.Dcm4chee2PluginException;
import com.ellerel.pacs.gateway.plugin.dcm4chee2.util.DataUtil;
import com.ellerel.pacs.gateway.sdk.ImageAPI;
import com.ellerel.pacs.gateway.sdk.model.ExtraParameters;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The image interface implementation class.
 */
public class Image extends BaseAPI implements ImageAPI
{
    private static final Logger LOG = LoggerFactory.getLogger(Image.class);
	
	/**
	 * The parameter map keys.
	 */
	private String id;					
	private String url;					
    private String username;	
	private String password;
    private String defaultStoragePath;
    private String charset;
    private boolean enableStatistics;
    private String mappedStorageLocations;
    private Integer idleConnectionTestPeriod;
	
	/**
	 * Leaves context null, so the first getter call builds it from the fields above through
	 * createContext.
	 */
	public Image() {}
	
	public Image(Config config)
	{
	    context = new Context(config);
	}

    @Override
    protected Context createContext()
    {
        // Goes through Config.Builder, so its validation applies: if the id field is null or
        // empty, build throws before any Context is made.
        return new Context(
                new Config.Builder()
                    .setStorageId(id)
                    .setUrl(url)
                    .setUsername(username)
                    .setPassword(password)
                    .setDefaultStoragePath(defaultStoragePath)
                    .setCharset(charset)
                    .setEnableStatistics(enableStatistics)
                    .setMappedStorageLocations(mappedStorageLocations)
					.setIdleConnectionTestPeriod(idleConnectionTestPeriod)
                    .build());
    }

    @Override
	public InputStream getImageInputStream(String studyUid, String seriesUid, String imageUid)
	{
        return getImageInputStream(studyUid, seriesUid, imageUid, null);
	}

    @Override
    public InputStream getImageInputStream(String studyUid, String seriesUid, String imageUid, 
            ExtraParameters extraParameters)
    {
        // The returned stream is open and belongs to the caller, who must close it.
        try {
            return new FileInputStream(
                    getPath(studyUid, seriesUid, imageUid, extraParameters).toFile());
        } catch (FileNotFoundException | SecurityException e) {
            // Both failures are logged with the lookup keys and rethrown as the plugin exception,
            // which keeps the original exception as its cause.
            LOG.error("Failed to read file content. "
                            + "storageId: {}, studyUID: {}, "
                            + "seriesUID: {}, instanceUID: {}, extraParams: {}",
                    getConfig().getStorageId(),
                    studyUid, 
                    seriesUid, 
                    imageUid,
                    DataUtil.extraParamsToReadableMap(extraParameters));
            
            throw new Dcm4chee2PluginException("Failed to read SOP instance file content", e);
        }
    }

    @Override
    public Path getImagePath(String studyUid, String seriesUid, String imageUid, 
            ExtraParameters extraParameters)
    {
        return getPath(studyUid, seriesUid, imageUid, extraParameters);
    }

    @Override
	public Path getImagePath(String studyUid, String seriesUid, String imageUid)
	{
		return getImagePath(studyUid, seriesUid, imageUid, null);
	}
	
	private Path getPath(String studyUid, String seriesUid, String imageUid,  
	        ExtraParameters extraParameters)
	{
		// The extra parameters play no part in the lookup; they appear only in the log messages.
		InstanceEntity instanceEntity = getPacsDao().findInstance(studyUid, seriesUid, imageUid);
		String pathString = 
				DataUtil.buildPathString(
				        instanceEntity.getFile().getFileSystem().getDirPath(), 
				        instanceEntity.getFile().getFilePath(),
						getConfig().getDefaultStoragePath());
		
		// Decoding happens after storage mapping, so a percent-escaped sequence such as %20 in the
		// mapped string becomes a space in the final path.
		Path path = Paths.get(
				DataUtil.decodeURL(
				        getContext().getStorageMapper().toLocal(pathString), "UTF-8"));
		// Because of this check, every getImagePath result points at a file that existed at lookup
		// time; a missing file throws instead of returning a path.
		if (Files.exists(path)) {
			return path;
		} else {
		    LOG.error("SOP instance file not found. "
                            + "storageId: {}, studyUID: {}, "
                            + "seriesUID: {}, instanceUID: {}, extraParams: {}, path: {}",
                    getConfig().getStorageId(),
                    studyUid, 
                    seriesUid, 
                    imageUid,
                    DataUtil.extraParamsToReadableMap(extraParameters),
                    path);
			
			throw new Dcm4chee2PluginException("SOP instance file not found");
		}
	}
}
