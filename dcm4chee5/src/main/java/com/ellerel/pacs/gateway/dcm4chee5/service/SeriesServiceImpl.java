/*
 * Builds a SeriesMetadata from the flat rows the series DAO returns, one row per instance with the
 * series and patient columns repeated on each row. Each row becomes an InstanceMetadata. The
 * series fields and, when requested, the patient are read from the first row only.
 */
package com.ellerel.pacs.gateway.dcm4chee5.service;

import com.ellerel.pacs.gateway.dcm4chee.dao.SeriesDao;
import com.ellerel.pacs.gateway.dcm4chee.service.impl.SeriesBaseService;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.Patient;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;

public class SeriesServiceImpl extends SeriesBaseService {
	
	private FsUriService fsUriService;
	
	public SeriesServiceImpl(SeriesDao seriesDao, FsUriService fsUriService) {
		super(seriesDao);
		this.fsUriService = fsUriService;
	}

	@Override
	protected SeriesMetadata convert(List<Object[]> daoResult, boolean includePatient) {
		// Null or empty input returns this empty object with no instances and no count set.
		SeriesMetadata result = includePatient ? new SeriesMetadataWithPatient() : new SeriesMetadata();
		
		if (daoResult != null && !daoResult.isEmpty()) {
			List<InstanceMetadata> instances = new ArrayList<>();
			
			// Row layout used here: 0 series id, 1 modality, 2 description, 3 source AE, 4 SOP
			// instance UID, 5 SOP class, 6 relative path, 7 transfer syntax UID, 8 storage id, 9
			// patient id, 10 given name, 11 family name. Columns 4, 5, 6 and 8 go through
			// toString, so they must be non-null.
			for (Object[] item : daoResult) {
				InstanceMetadata instance = new InstanceMetadata();
				
				instance.setId(item[4].toString());
				instance.setSopClass(item[5].toString());
				instance.setPath(DataUtils.decodeURL(fsUriService.getFsUriByStorageId(item[8].toString()) + "/" + item[6].toString(), "UTF-8"));
				instance.setTransferSyntax(DataUtils.avoidNull(item[7]));
				instance.setBitsStored("");
				instance.setNumFrames(DataUtils.getNumberFrames(DataUtils.avoidNull(item[7])));
				
				instances.add(instance);
			}
			
			result.setInstances(instances);
			// The count is the number of rows, so three rows give a series count of 3.
			result.setCount(instances.size());
			result.setId(daoResult.get(0)[0].toString());
			result.setModality(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(daoResult.get(0)[1])));
			result.setDescription(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(daoResult.get(0)[2])));
			result.setSourceAE(DataUtils.avoidNull(daoResult.get(0)[3]));
			
			if (includePatient) {
				Patient patient = new Patient();
				patient.setId(DataUtils.avoidNull(daoResult.get(0)[9]));
				patient.setFirstName(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(daoResult.get(0)[10])));
				patient.setLastName(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(daoResult.get(0)[11])));
				patient.setFullName(getFullName(DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(daoResult.get(0)[10])),
								DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(daoResult.get(0)[11]))));
				
				((SeriesMetadataWithPatient)result).setPatient(patient);
			}
			
		}
		
		return result;
	}
	
	/**
	 * Adds the joining space only when both parts are non-empty: ("GIVEN", "") gives "GIVEN", ("",
	 * "FAMILY") gives "FAMILY", and two empty parts give "".
	 */
	private String getFullName(String firstName, String lastName) {
		String result = "";
		
		if (!firstName.isEmpty()) {
			result = firstName + ((!lastName.isEmpty()) ? " " + lastName : "");
		} else if (!lastName.isEmpty()) {
			result = lastName;
		}
		
		return result;
	}
}
