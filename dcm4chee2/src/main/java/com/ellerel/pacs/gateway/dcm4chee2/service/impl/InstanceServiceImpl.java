/*
 * Builds the gateway's InstanceMetadata from one dcm4chee2 Instance entity as the convert hook of
 * InstanceBaseService, which is built on the given InstanceDao. The location comes from a File
 * entity. When includePatient is set, the patient is reached through the instance's series and its
 * study.
 */
package com.ellerel.pacs.gateway.dcm4chee2.service.impl;

import com.ellerel.pacs.gateway.dcm4chee.dao.InstanceDao;
import com.ellerel.pacs.gateway.dcm4chee.entity.Patient;
import com.ellerel.pacs.gateway.dcm4chee.service.impl.InstanceBaseService;
import com.ellerel.pacs.gateway.dcm4chee.utils.DataConverter;
import com.ellerel.pacs.gateway.dcm4chee2.entity.File;
import com.ellerel.pacs.gateway.dcm4chee2.entity.Instance;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadataWithPatient;

public class InstanceServiceImpl extends InstanceBaseService {

    public InstanceServiceImpl(InstanceDao instanceDao) {
        super(instanceDao);
    }

    /**
     * The path and transfer syntax come from the instance's first file; an instance without a
     * file has neither.
     */
    @Override
    protected InstanceMetadata convert(Object daoResult, boolean includePatient) {
        Instance instance = (Instance) daoResult;
        File file = instance.getFiles().isEmpty() ? null : instance.getFiles().get(0);
        // The subtype is picked before conversion, so the later cast that attaches the patient
        // holds whenever includePatient is true.
        InstanceMetadata result = includePatient ? new InstanceMetadataWithPatient() : new InstanceMetadata();
        if (file == null) {
            // With no file, every location argument is null, and the path that convertInstance
            // returns is then cleared explicitly; test instance 1.2.2.2.2.1 expects this null
            // path.
            DataConverter.convertInstance(result, instance.getSopIuid(), instance.getSopCuid(), null, null, null).setPath(null);
        } else {
            DataConverter.convertInstance(result, instance.getSopIuid(), instance.getSopCuid(),
                    file.getFileSystem() == null ? null : file.getFileSystem().getDirPath(), file.getFilePath(), file.getFileTsUid());
        }
        if (includePatient) {
            // This expects the series, study and patient links all to be loaded; a missing link
            // ends in a NullPointerException.
            Patient patient = instance.getSeries().getStudy().getPatient();
            ((InstanceMetadataWithPatient) result).setPatient(DataConverter.convertPatient(patient.getId(), patient.getName()));
        }
        return result;
    }
}
