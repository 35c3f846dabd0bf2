/*
 * Implements the instance lookups on top of an InstanceDao by checking arguments, calling the DAO
 * and wrapping single values in one-entry maps. Turning a raw DAO object into InstanceMetadata is
 * left to subclasses through convert. getMetadata calls convert only after the DAO has returned a
 * non-null instance. Null arguments are rejected with IllegalArgumentException before any DAO
 * call.
 */
package com.ellerel.pacs.gateway.dcm4chee.service.impl;

import com.ellerel.pacs.gateway.dcm4chee.dao.InstanceDao;
import com.ellerel.pacs.gateway.dcm4chee.service.InstanceService;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadataWithPatient;

import java.util.HashMap;

/**
 * Base class for instance services.
 *
 */
public abstract class InstanceBaseService implements InstanceService {
    /**
     * Set once by the constructor and read by every lookup here; protected so subclasses use the
     * same DAO.
     */
    protected InstanceDao instanceDao;

    /**
     * Constructor.
     *
     * @param instanceDao data access object
     */
    public InstanceBaseService(InstanceDao instanceDao) {
        this.instanceDao = instanceDao;
    }

    /**
     * Converts dao result to the <code>InstanceMetadata</code>
     *
     * @param instance database object
     * @param includePatient is patient metadata included or not
     * @return <code>InstanceMetadata</code>
     */
    protected abstract InstanceMetadata convert(Object instance, boolean includePatient);

    @Override
    public HashMap<String, String> getPkByIuid(String iuid) {
        HashMap<String, String> result = new HashMap<>();
        if (iuid == null) {
            throw new IllegalArgumentException("Illegal instance iuid argument.");
        }
        Integer data = instanceDao.getPkByIuid(iuid);
        // The map always holds the imagePk key, so a DAO miss gives imagePk mapped to null rather
        // than an empty map; a found pk 42 gives {imagePk="42"}.
        if (data != null) {
            result.put("imagePk", Integer.toString(data));
        } else {
            result.put("imagePk", null);
        }
        return result;
    }
    
    @Override
    public HashMap<String, String> getIuidByPk(String pk) {
        HashMap<String, String> result = new HashMap<>();
        if (pk == null) {
            throw new IllegalArgumentException("Illegal instance pk argument.");
        }
        // A non-numeric pk such as "abc" makes parseInt throw NumberFormatException before the DAO
        // is queried.
        Integer instancePk = Integer.parseInt(pk);
        String data = instanceDao.getIuidByPk(instancePk);
        if (data != null) {
            result.put("imageUid", data);
        } else {
            result.put("imageUid", null);
        }
        return result;
    }

    @Override
    public HashMap<String, String> getStudyUidByInstanceUid(String instanceUid) {
        HashMap<String, String> result = new HashMap<>();
        if (instanceUid == null) {
            throw new IllegalArgumentException("Illegal instance uid argument.");
        }
        // The DAO value is stored as is, with no existence check here, so the caller must handle
        // whatever the DAO returns for an unknown instance.
        result.put("studyUid", instanceDao.getStudyUidByInstanceUid(instanceUid));
        return result;
    }

    @Override
    public InstanceMetadata getMetadata(String instanceUid, boolean includePatient) {
        InstanceMetadata result = includePatient ? new InstanceMetadataWithPatient() : new InstanceMetadata();
        // Unlike the map lookups, which check only for null, this method also rejects an empty
        // UID.
        if (instanceUid == null || instanceUid.isEmpty()) {
            throw new IllegalArgumentException("Illegal instance uid argument.");
        }
        Object instance = instanceDao.getInstance(instanceUid);
        // A missing instance is reported as a RuntimeException naming the UID rather than being
        // passed to convert.
        if (instance == null) {
            throw new RuntimeException(String.format("Instance with uid <%s> does not exist.", instanceUid));
        }
        result = convert(instance, includePatient);
        return result;
    }
}
