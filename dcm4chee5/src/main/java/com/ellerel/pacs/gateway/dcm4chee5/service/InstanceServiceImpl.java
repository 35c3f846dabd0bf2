/*
 * Turns one Instance entity loaded by the DAO into the gateway's InstanceMetadata, adding patient
 * data when asked. The file path joins the FsUriService lookup for the location's storage id with
 * the location's relative path. Patient names come from the PersonName reached through series,
 * study and patient.
 */
package com.ellerel.pacs.gateway.dcm4chee5.service;

import com.ellerel.pacs.gateway.dcm4chee.dao.InstanceDao;
import com.ellerel.pacs.gateway.dcm4chee.service.impl.InstanceBaseService;
import com.ellerel.pacs.gateway.dcm4chee5.entity.Instance;
import com.ellerel.pacs.gateway.dcm4chee5.entity.PersonName;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.types.Patient;
import com.ellerel.pacs.gateway.sdk.utils.DataUtils;

public class InstanceServiceImpl extends InstanceBaseService {
	private FsUriService fsUriService;
	
	public InstanceServiceImpl(InstanceDao instanceDao, FsUriService fsUriService) {
		super(instanceDao);
		this.fsUriService = fsUriService;
	}
	
	@Override
	protected InstanceMetadata convert(Object daoResult, boolean includePatient) {
		// The result type is chosen before the input is checked, so input that is not an Instance
		// yields this empty object rather than null.
		InstanceMetadata result = includePatient ? new InstanceMetadataWithPatient() : new InstanceMetadata();
		
		if (daoResult != null && daoResult instanceof Instance) {
			Instance instance = (Instance) daoResult;
			result.setId(instance.getSopIuid());
			result.setSopClass(instance.getSopCuid());
			// The path is the storage's file-system URI, a slash, then the stored relative path,
			// and the joined string is passed through DataUtils.decodeURL with UTF-8; the instance
			// must have a location.
			result.setPath(DataUtils.decodeURL(fsUriService.getFsUriByStorageId(instance.getLocation().getStorageId()) + "/" + instance.getLocation().getFilePath(), "UTF-8"));
			result.setTransferSyntax(DataUtils.avoidNull(instance.getLocation().getFileTsUid()));
			result.setBitsStored("");
			// The frame count is derived from the transfer syntax UID, not read from a stored
			// column.
			result.setNumFrames(DataUtils.getNumberFrames(instance.getLocation().getFileTsUid()));
			
			if (includePatient && result instanceof InstanceMetadataWithPatient) {
				Patient patient = new Patient();
				patient.setId(instance.getSeries().getStudy().getPatient().getPatientId().getId());
				patient.setFirstName(getFirstName(instance.getSeries().getStudy().getPatient().getPersonName()));
				patient.setLastName(getLastName(instance.getSeries().getStudy().getPatient().getPersonName()));
				patient.setFullName(getFullName(instance.getSeries().getStudy().getPatient().getPersonName()));
				
				((InstanceMetadataWithPatient)result).setPatient(patient);
			}
		}
		
		return result;
	}
	
	private String getFirstName(PersonName personName) {
		return DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(personName.getGivenName()));
	}
	
	private String getLastName(PersonName personName) {
		return DataUtils.removeExtraCharsFromDbString(DataUtils.avoidNull(personName.getFamilyName()));
	}
	
	/**
	 * Example: GIVEN and FAMILY give "GIVEN FAMILY"; an empty given name gives just "FAMILY", an
	 * empty family name gives just "GIVEN", and two empty parts give "".
	 */
	private String getFullName(PersonName personName) {
		String result = "";
		
		if (!getFirstName(personName).isEmpty()) {
			result = getFirstName(personName) + ((!getLastName(personName).isEmpty()) ? " " + getLastName(personName) : "");
		} else if (!getLastName(personName).isEmpty()) {
			result = getLastName(personName);
		}
		
		return result;
	}
}
