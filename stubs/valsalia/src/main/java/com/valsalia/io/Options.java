package com.valsalia.io;

import com.valsalia.storage.StorageFile;

import java.util.Properties;

/**
 * Stand-in for the driver base's connection settings: what the URL and the connection properties
 * say. The property lookups are real; the fields are read and set by the driver itself.
 */
public class Options {

	public int urlType;
	public String path;
	public Properties properties;
	public String charset;
	public String host;
	public String port;
	public StorageFile baseDirectory;
	public int flags;
	public int lockType;
	public int timeout;
	public boolean deletesAreBlank;
	public boolean skipDeleteIndex;
	public boolean clearDeleted;
	public int missingMemoMode;
	public int typeFlags;
	public long lastAutoIncrement;
	public int maxFileSize;
	public Object cacheOption;

	public Options(int urlType, String path, Properties properties, String charset) {
		this.urlType = urlType;
		this.path = path;
		this.properties = properties;
		this.charset = charset;
	}

	public String getProperty(String name) {
		return properties == null ? null : properties.getProperty(name);
	}

	/** The value under name, else under alias. */
	public static String getProperty(Object properties, String name, String alias) {
		if (properties == null) {
			return null;
		}
		String value = ((Properties) properties).getProperty(name);
		return value != null ? value : ((Properties) properties).getProperty(alias);
	}

	public String getAliasedProperty(String name, String alias) {
		return getProperty(properties, name, alias);
	}

	public String getPropertyOrDefault(String name, String defaultValue) {
		String value = getProperty(name);
		return value != null ? value : defaultValue;
	}

	public boolean getBooleanProperty(String name, boolean defaultValue) {
		String value = getProperty(name);
		return value != null ? Boolean.parseBoolean(value) : defaultValue;
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		return getBooleanProperty(name, defaultValue);
	}

	public boolean getAliasedBooleanProperty(String name, String alias, boolean defaultValue) {
		String value = getAliasedProperty(name, alias);
		return value != null ? Boolean.parseBoolean(value) : defaultValue;
	}
}
