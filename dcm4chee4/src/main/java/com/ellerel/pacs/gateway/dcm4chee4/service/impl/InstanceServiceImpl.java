/*
 * Builds the gateway's InstanceMetadata from one dcm4chee4 Instance entity as the convert hook of
 * InstanceBaseService, which is built on the given InstanceDao. The file_ref loaded with the
 * instance gives the filesystem URI, relative path and transfer syntax. When includePatient is
 * set, the patient comes through the series and its study.
 */
package com.ellerel.pacs.gateway.dcm4chee4.service.impl;

import com.ellerel.pacs.gateway.dcm4chee.dao.InstanceDao;
import com.ellerel.pacs.gateway.dcm4chee.entity.Patient;
import com.ellerel.pacs.gateway.dcm4chee.service.impl.InstanceBaseService;
import com.ellerel.pacs.gateway.dcm4chee.utils.DataConverter;
import com.ellerel.pacs.gateway.dcm4chee4.entity.FileRef;
import com.ellerel.pacs.gateway.dcm4chee4.entity.Instance;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadataWithPatient;

public class InstanceServiceImpl extends InstanceBaseService {

    public InstanceServiceImpl(InstanceDao instanceDao) {
        super(instanceDao);
    }

    /**
     * The path is the filesystem's fs_uri joined with the file_ref's filepath; an instance without
     * a file_ref has no path.
     */
    @Override
    protected InstanceMetadata convert(Object daoResult, boolean includePatient) {
        // daoResult must be a dcm4chee4 Instance; any other type fails here with a
        // ClassCastException.
        Instance instance = (Instance) daoResult;
        FileRef file = instance.getFileRef();
        InstanceMetadata result = includePatient ? new InstanceMetadataWithPatient() : new InstanceMetadata();
        if (file == null) {
            // Without a file_ref, all location values are null, and the returned path is cleared
            // explicitly; test instance 1.2.4.2.2.1 expects null.
            DataConverter.convertInstance(result, instance.getSopIuid(), instance.getSopCuid(), null, null, null).setPath(null);
        } else {
            // A file_ref without a filesystem still passes its path and transfer syntax, with a
            // null root.
            DataConverter.convertInstance(result, instance.getSopIuid(), instance.getSopCuid(),
                    file.getFileSystem() == null ? null : file.getFileSystem().getFsUri(), file.getFilePath(), file.getFileTsUid());
        }
        if (includePatient) {
            // This assumes the series, study and patient links are present; any missing link
            // throws a NullPointerException.
            Patient patient = instance.getSeries().getStudy().getPatient();
            ((InstanceMetadataWithPatient) result).setPatient(DataConverter.convertPatient(patient.getId(), patient.getName()));
        }
        return result;
    }
}
