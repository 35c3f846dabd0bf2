/*
 * Holds the plugin's connection and storage settings in an object whose fields are set only in its
 * constructor, which is private, so only the nested Builder can create one. Callers fill the
 * Builder through chained setters and call build, which rejects missing required values before
 * creating the object. The getters then return the stored values, except that a null charset is
 * read back as an empty string.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee2;

import com.ellerel.pacs.gateway.plugin.dcm4chee2.exception.Dcm4chee2PluginException;

/**
 * PACS configuration POJO.
 */
public class Config 
{
    /**
     * Required and non-empty; when missing, build reports it as the 'id' parameter.
     */
    private String storageId;			
	private String url;					
    private String username;	
	/**
	 * Required to be non-null, but an empty string is accepted, unlike the other required values.
	 */
	private String password;
    private String defaultStoragePath;
    private String charset;
    private boolean enableStatistics;
    private String mappedStorageLocations;
	/**
	 * Never null after construction, because the constructor substitutes the default for null or
	 * negative input.
	 */
	private Integer idleConnectionTestPeriod;
    
    private Config(
    		String storageId,
    		String url, 
    		String username, 
    		String password, 
    		String defaultStoragePath,
    		String charset,
    		boolean enableStatistics,
    		String mappedStorageLocations,
    		Integer idleConnectionTestPeriod)
	{
		this.storageId = storageId;
		this.url = url;
		this.username = username;
		this.password = password;
		this.defaultStoragePath = defaultStoragePath;
		this.charset = charset;
		this.enableStatistics = enableStatistics;
		this.mappedStorageLocations = mappedStorageLocations;
		// Zero and positive values are kept as given: for example null or -5 becomes 900, while 0
		// stays 0.
		this.idleConnectionTestPeriod = 
			(idleConnectionTestPeriod != null && idleConnectionTestPeriod >= 0)
			? idleConnectionTestPeriod
			: DEFAULT_IDLE_CONNECTION_TEST_PERIOD;
	}

    /**
     * Storage ID getter.
     * @return the storage ID.
     */
	public String getStorageId()
	{
		return storageId;
	}
    
    /**
     * DB connection string getter.
     * @return the DB connection string.
     */
	public String getUrl()
	{
		return url;
	}

    /**
     * Username getter.
     * @return the username.
     */
	public String getUsername()
	{
		return username;
	}

    /**
     * Password getter.
     * @return the password.
     */
	public String getPassword()
	{
		return password;
	}

    /**
     * Default storage path getter.
     * @return the default storage path.
     */
	public String getDefaultStoragePath()
	{
		return defaultStoragePath;
	}
    
    /**
     * Charset getter.
     * @return the charset.
     */
	public String getCharset()
	{
		// Callers can rely on a non-null result, since an unset charset comes back as an empty
		// string.
		return (charset == null ? "" : charset);
	}
	
    /**
     * Enable statistics getter.
     * @return true if statistics should be enabled, false otherwise.
     */
	public boolean isEnableStatistics()
	{
		return enableStatistics;
	}
	
    /**
     * Mapped storage locations getter.
     * @return a string containing list of mapped storage locations.
     */
	public String getMappedStorageLocations()
	{
		return mappedStorageLocations;
	}
	
	/**
	 * Idle connection test period getter.
	 * @return the idle connection test period.
	 */
	public Integer getIdleConnectionTestPeriod()
	{
		return idleConnectionTestPeriod;
	}
	
	/** 
	 * The idle connection test period default value.
	 */
	private static final Integer DEFAULT_IDLE_CONNECTION_TEST_PERIOD = 900;
	
	/**
	 *  The PACS configuration POJO builder.
	 */
	public static class Builder
	{
    	/**
    	 * Builder fields start as null, or false for enableStatistics, and reach a Config only
    	 * through build; each setter overwrites its field and returns this Builder for chaining.
    	 */
    	private String storageId;			
    	private String url;					
        private String username;	
    	private String password;
        private String defaultStoragePath;
        private String charset;
        private boolean enableStatistics;
        private String mappedStorageLocations;
    	private Integer idleConnectionTestPeriod;
        
		public Builder setStorageId(String value)
		{
			this.storageId = value;
			
			return this;
		}
		
		public Builder setUrl(String value)
		{
			this.url = value;
			
			return this;
		}
		
	    public Builder setUsername(String value)
		{
			this.username = value;
			
			return this;
		}
	    
	    public Builder setPassword(String value)
		{
			this.password = value;
			
			return this;
		}
	    
	    public Builder setDefaultStoragePath(String value)
		{
			this.defaultStoragePath = value;
			
			return this;
		}
	    
	    public Builder setCharset(String value)
		{
			this.charset = value;
			
			return this;
		}
	    
	    public Builder setEnableStatistics(boolean value)
	    {
	    	this.enableStatistics = value;
	    	
	    	return this;
	    }
	    
	    public Builder setMappedStorageLocations(String value)
		{
			this.mappedStorageLocations = value;
			
			return this;
		}
	    
	    public Builder setIdleConnectionTestPeriod(Integer value)
		{
			this.idleConnectionTestPeriod = value;
			
			return this;
		}
	    
	    /**
	     * Checks run in a fixed order, so when several values are missing only the first is
	     * reported, in the order storage ID, URL, username, password, default storage path.
	     * Charset, statistics flag, mapped locations and idle test period are optional and passed
	     * through unchecked, with the period normalised by the constructor.
	     */
	    public Config build()
	    {
	    	if (storageId == null || storageId.isEmpty()) {
	    		throw new Dcm4chee2PluginException("Missing 'id' parameter");
	    	}
	    	if (url == null || url.isEmpty()) {
	    		throw new Dcm4chee2PluginException("Missing 'url' parameter");
	    	}
	    	if (username == null || username.isEmpty()) {
	    		throw new Dcm4chee2PluginException("Missing 'username' parameter");
	    	}
	    	if (password == null) {
	    		throw new Dcm4chee2PluginException("Missing 'password' parameter");
	    	}
	    	if (defaultStoragePath == null || defaultStoragePath.isEmpty()) {
	    		throw new Dcm4chee2PluginException("Missing 'defaultStoragePath' parameter");
	    	}
	    	
			// Each call creates a new Config, so one Builder can produce several instances.
			return new Config(
					storageId, 
					url, 
					username, 
					password, 
					defaultStoragePath, 
					charset,
					enableStatistics,
					mappedStorageLocations,
					idleConnectionTestPeriod);
	    }
	}
}
