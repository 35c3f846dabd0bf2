/*
 * Holds static, process-wide settings: the path of a dicom.ini file, the encoding used by
 * utf8Encode, and a cache that maps MAG device names to directories read from that file. getPath
 * fills the cache on first use, so setIniFileDirectory should run before it.
 */
package com.ellerel.pacs.gateway.conquest.utils;

import com.ellerel.pacs.gateway.sdk.utils.DataUtils;

import java.io.File;
import java.util.HashMap;

public class DataUtil {

	
	private static String iniFilePath;
	
	/**
	 * Cache filled by getPath. It is reloaded on every call while it is still empty, for example
	 * before a valid ini path is set.
	 */
	private static HashMap<String, String> devices;

	
	private static String dataEncoding;
	
	public static void setDataEncoding(String val)
	{	
		DataUtil.dataEncoding=val;
	}

	
	
	public DataUtil()
	{
		
	}
	
	
	/**
	 * Accepts the directory only if it contains a regular file named dicom.ini. Otherwise,
	 * including for null or empty input, the previous path is kept.
	 */
	public static void setIniFileDirectory(String val) {
		
		if(val==null || val.isEmpty()) {
			return;
		}
		// append a path separator if the directory does not end with one
		String lastChar=val.substring(val.length()-1, val.length());
		if(!lastChar.equals("\\") && !lastChar.equals("/")) {
			val+="/";
		}
		
		String filePath=val+"dicom.ini";
		
		File f= new File(filePath);
		
		if(f.exists() && !f.isDirectory())
		{
			DataUtil.iniFilePath=filePath;
		}
	}
	
	
	
	public static String getIniFilePath()
	{
		return DataUtil.iniFilePath;
	}
	
	public static String utf8Encode(String data) {
		return DataUtils.utf8Encode(data,DataUtil.dataEncoding);
	}
	
	/**
	 * Reads MAGDevices as a count, then keys MAGDevice0 up to count-1, and stores each non-empty
	 * value under "MAG"+index. For example, with MAGDevices=2 and an empty MAGDevice1, only MAG0
	 * is returned. A non-numeric count throws NumberFormatException.
	 */
	public static HashMap<String, String> getDevices()
	{

		HashMap<String, String> devices=new HashMap<String, String>();
		
		HashMap<String, String> iniProperties=DataUtils.getIniData(getIniFilePath());
		
		if(iniProperties!=null)
		{
			String numDev=iniProperties.get("MAGDevices");
		
			if(numDev!=null)
			{
				int count=Integer.parseInt(numDev);
				for(int i=0;i<count;i++)
				{
					String index=Integer.toString(i);
					String devValue=iniProperties.get("MAGDevice"+index);
					if(devValue==null || devValue.isEmpty())
					{
						continue;
					}
					
					devices.put("MAG"+index, devValue);

				}
			}
		}
		return devices;
	}
	
	/**
	 * Returns the device name itself when it has no non-empty mapping.
	 */
	public static String getPath(String device)
	{
		if(devices==null || devices.isEmpty())
		{
			devices=getDevices();
		}
		
		String devicePath=devices.get(device);
		if(devicePath==null || devicePath.isEmpty())
		{
			devicePath=device;
		}
		return devicePath;
	}

	
	
	
	
}
