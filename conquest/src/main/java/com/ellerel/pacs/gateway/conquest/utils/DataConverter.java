/*
 * Turns raw database rows (Object arrays) into the gateway's search result and metadata objects,
 * at the level of a search list, a single instance, a series with its instances, or a study with
 * its series and instances. Each converter relies on a fixed column order in its rows and reads
 * columns with toString from the row returned by DataUtils.avoidNull. Free-text columns such as
 * names and descriptions go through cleanAndEncode. Instance paths come from convertPath, which
 * asks DataUtil.getPath to map a device name to a base directory; if no mapping exists, the device
 * name itself is used as the base.
 */
package com.ellerel.pacs.gateway.conquest.utils;

import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.types.Patient;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadata;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataConverter {
	
	/**
	 * Resolves the device to a base directory and adds "/" unless it already ends in a slash or
	 * backslash. It then appends the relative path and URL-decodes the whole string as UTF-8. For
	 * example, "MAG0" mapped to "D:\data" with path "a/b.dcm" gives "D:\data/a/b.dcm".
	 */
	public static String convertPath(String device, String path)
	{
		String devicePath=DataUtil.getPath(device);
		String lastChar=devicePath.substring(devicePath.length()-1, devicePath.length());
		if((!lastChar.equals("\\")) && (!lastChar.equals("/"))) {
			devicePath+="/";
		}
	
		return DataUtils.decodeURL(devicePath+path,"UTF-8");
	}
	
	/**
	 * Strips unwanted characters first and then re-encodes the result with the encoding configured
	 * in DataUtil, so the output depends on DataUtil.setDataEncoding.
	 */
	public static String cleanAndEncode(String name)
	{
	    name = DataUtils.removeExtraCharsFromDbString(name);
	    name = DataUtil.utf8Encode(name);
		return name;
	}
	
	/**
	 * Builds one SearchResult per row, and each row needs at least 13 columns. Column 10 must hold
	 * integer text, or Integer.parseInt throws NumberFormatException. A null or empty list yields
	 * an empty collection.
	 */
	public static Collection<SearchResult> convertQueryResultToSearchResult(List<Object[]> queryResult) {
		Collection<SearchResult> result = new ArrayList<SearchResult>();

		if (queryResult == null || queryResult.size() == 0) return result;
		for (Object[] row : queryResult)
		{
		    row = DataUtils.avoidNull(row);
			result.add(new SearchResult(
					row[0].toString(),	// Patient.ID
					row[1].toString(),	// Study.Date
					row[2].toString(), 	// Study.Time
					cleanAndEncode(row[3].toString()), // Patient.Name
					row[4].toString(),	// Study.ID
					row[5].toString(),	// Study.Modality
					row[6].toString(), 	// Patient.DateOfBirth
					cleanAndEncode(row[7].toString()), // Study.Description
					row[8].toString(), 	// Study.UID
					row[9].toString(),	// Study.AcsionNumber
					Integer.parseInt(row[10].toString()),	// Series.Count
					row[8].toString()+' '+row[9].toString(),	// Study.Key
					"",	// Patient.sex
					row[11].toString(), 	// Patient.Comments
					cleanAndEncode(row[12].toString()), // Patient.Address
					"",	// Study.ReferringPhysician
					"", // Study.ReadingPhysician
					"" // Study.Priority
					));
		}
		return result;
	}
	
	
	
	/**
	 * Only the first row is read, and any further rows are ignored. The flag picks the returned
	 * subclass, and the patient columns 6 and 7 are read only when it is set. Empty input returns
	 * an unfilled object of the chosen type.
	 */
	public static InstanceMetadata convertToInstance(List<Object[]> queryResults, boolean includePatient)
	{
		InstanceMetadata instance =  (includePatient?new InstanceMetadataWithPatient():new InstanceMetadata());
		if(queryResults==null || queryResults.isEmpty()) {
			return instance;
		}
		Object[] queryResult=queryResults.get(0);
	    queryResult= DataUtils.avoidNull(queryResult);
		instance.setId(queryResult[0].toString());	//Image.SOPiuid
		instance.setSopClass(queryResult[1].toString());	//Image.SOPClassUID
		instance.setPath(convertPath(queryResult[2].toString(),queryResult[3].toString()));	//Image.Server, Image.Path
		instance.setTransferSyntax("");
		instance.setBitsStored(queryResult[4].toString());	//Image.BitsStored
		instance.setNumFrames(queryResult[5].toString());	//Image.NumberOfFrames
		
		// This test matches includePatient, since the subclass is chosen from that flag above.
		if(instance instanceof InstanceMetadataWithPatient)
		{
			
			String patientName=cleanAndEncode(queryResult[7].toString());	//Patient.Name
			Patient patient=new Patient();
			patient.setId(queryResult[6].toString());	//Patient.ID
			patient.setFirstName(patientName);
			patient.setLastName("");//patient name is in an unstructured format	
			patient.setFullName(patientName);
			((InstanceMetadataWithPatient)instance).setPatient(patient);
		}
		
		return instance;
	}
	
	/**
	 * Each row becomes one instance from columns 3 to 8, so the count equals the number of rows.
	 * Series-level columns 0 to 2 and the patient columns 9 and 10 are read from the first row
	 * only, on the assumption that every row belongs to the same series.
	 */
	public static SeriesMetadata convertToSeries(List<Object[]> queryResult, boolean includePatient)
	{
		
		SeriesMetadata series= ( includePatient? new SeriesMetadataWithPatient():new SeriesMetadata());
		
		if(queryResult==null || queryResult.isEmpty()) {
			return series;
		}
		Object[] commonData=queryResult.get(0);
		commonData=DataUtils.avoidNull(commonData);
		List<InstanceMetadata> instances=new ArrayList<InstanceMetadata>();
		
		for(Object[] item: queryResult) {
			InstanceMetadata instance=new InstanceMetadata();

			item=DataUtils.avoidNull(item);
			instance.setId(item[3].toString());	//Image.SOPiuid
			instance.setSopClass(item[4].toString());	//Image.SOPClassUID
			instance.setPath(convertPath(item[5].toString(),item[6].toString()));	//Image.Server, Image.Path
			instance.setTransferSyntax("");
			instance.setBitsStored(item[7].toString());	//Image.BitsStored
			instance.setNumFrames(item[8].toString());	//Image.NumberOfFrames
			
			instances.add(instance);
		}
		
		series.setInstances(instances);
		series.setCount(instances.size());
		series.setId(commonData[0].toString());			//Image.SeSUID
		series.setModality(commonData[1].toString());	//Image.Modality
		series.setDescription(cleanAndEncode(commonData[2].toString()));	//Image.SeriesDescription
		series.setSourceAE("");
		
		
		if(includePatient)
		{
			String patientName=cleanAndEncode(commonData[10].toString());	//Patient.Name
			Patient patient=new Patient();
			patient.setId(commonData[9].toString());	//Patient.ID
			patient.setFirstName(patientName);	
			
			patient.setLastName("");//patient name is in an unstructured format
			
			patient.setFullName(patientName);
			((SeriesMetadataWithPatient)series).setPatient(patient);
		}
		return series;
		
	}
	
	/**
	 * Always builds a StudyMetadataWithPatient. Rows must be grouped so that rows of one series
	 * are adjacent: series entries are opened on each change of column 6, while instances are
	 * grouped by series UID in the map.
	 */
	public static StudyMetadata convertToStudyMetadata(List<Object[]> queryResult)
	{
		
		StudyMetadataWithPatient studyMetadata=new StudyMetadataWithPatient();
		
		if(queryResult==null || queryResult.isEmpty()) {
			return studyMetadata;
		}
		
		String lastSeriesId="";
		List<SeriesMetadata> series=new ArrayList<SeriesMetadata>();
		Map<String, List<InstanceMetadata>> instancesOfSeries=new HashMap<String, List<InstanceMetadata>>();
		
		for(Object[] row : queryResult)
		{
			row = DataUtils.avoidNull(row);
			
			InstanceMetadata instance= new InstanceMetadata();
			instance.setId(row[9].toString());	//Image.SOPiuid
			instance.setSopClass(row[10].toString());	//Image.SOPClassUID
			instance.setPath(convertPath(row[11].toString(),row[12].toString()));	//Image.Server, Image.Path
			instance.setTransferSyntax("");
			instance.setBitsStored(row[13].toString());	//Image.BitsStored
			instance.setNumFrames(row[14].toString());	//Image.NumberOfFrames
			
			String seriesUid=row[6].toString();
			if(!instancesOfSeries.containsKey(seriesUid)) {
				List<InstanceMetadata> instances =new ArrayList<InstanceMetadata>();
				instances.add(instance);
				instancesOfSeries.put(seriesUid, instances);
			}else {
				instancesOfSeries.get(seriesUid).add(instance);
			}

			// A new series entry starts only when the UID differs from the previous row's. For
			// rows A,A,B this gives two series holding 2 and 1 instances. For A,B,A it gives three
			// entries, and both A entries share the one list of both A instances.
			if(!seriesUid.equals(lastSeriesId)) {
				
				SeriesMetadata seriesItem=new SeriesMetadata();
				seriesItem.setId(seriesUid); //Series.SUID
				seriesItem.setDescription(cleanAndEncode(row[7].toString())); //Series.Description
				seriesItem.setModality(row[8].toString());			//Series.Modality
				seriesItem.setSourceAE("");
				series.add(seriesItem);
				lastSeriesId=seriesUid;
			}	
		}
		
		// Attaches each series' grouped instance list and sets its count to the list size.
		for(SeriesMetadata seriesItem : series) {
			if(instancesOfSeries.get(seriesItem.getId())==null)
			{
				seriesItem.setCount(0);
				seriesItem.setInstances(new ArrayList<InstanceMetadata>());
			}else
			{
				seriesItem.setCount(instancesOfSeries.get(seriesItem.getId()).size());
				seriesItem.setInstances(instancesOfSeries.get(seriesItem.getId()));
			}
			
		}
		
		// Study-level data, meaning the UID, date, time and patient columns, comes from the first
		// row only.
		Object[] commonData=queryResult.get(0);
		commonData= DataUtils.avoidNull(commonData);
		
		
		studyMetadata.setStudyDate(commonData[1]);	//Study.Date
		studyMetadata.setStudyTime(commonData[2]);	//Study.Time
		// Counts series entries, so it includes any duplicates created by ungrouped rows.
		studyMetadata.setCount(series.size());
		studyMetadata.setUid(commonData[0].toString());				//Study.UID
		studyMetadata.setSourceAE("");

		// Column 15 must be integer text, or parsing throws NumberFormatException.
		studyMetadata.setNotes(Integer.parseInt(commonData[15].toString())); //Study.Notes
		
		studyMetadata.setSeries(series);
		
		
		// The name is kept whole as both first name and full name.
		String patientName=cleanAndEncode(commonData[4].toString());	//Patient.Name
		Patient patient=new Patient();
		patient.setId(commonData[3].toString());	//Patient.ID
		patient.setFirstName(patientName);	
		
		patient.setLastName("");//patient name is in an unstructured format
		
		patient.setFullName(patientName);
		
		studyMetadata.setPatient(patient);
		
		
		return studyMetadata;
		
	}

}
