package com.ellerel.pacs.gateway.pacsonecore.service.impl;

import com.ellerel.pacs.gateway.pacsonecore.dao.InstanceDao;
import com.ellerel.pacs.gateway.pacsonecore.dao.hibernate.InstanceDaoHibernate;
import com.ellerel.pacs.gateway.pacsonecore.service.InstanceService;
import com.ellerel.pacs.gateway.pacsonecore.utils.ConnectionManager;
import com.ellerel.pacs.gateway.pacsonecore.utils.DataConverter;

import java.util.HashMap;
import java.util.List;

/**
 * Implementation of {@link InstanceService} for gettings study instances data.
 */
public class InstanceServiceImpl implements InstanceService {
    /* Injected instance entity data access.*/
    public InstanceDao instanceDao;

    /* Injected PACS db and utils to work with it.*/
    private DataConverter dataConverter;
    public ConnectionManager connection;

    /**
     * Constructor to create service.
     * @param connection is PACS db connection manager.
     * @param dc is utility for converting retrieved data to object.
     */
    public InstanceServiceImpl(ConnectionManager connection, DataConverter dc) {
        this.connection = connection;
        this.dataConverter = dc;
    }

    /**
     * @return instance data access for performing actions on it's data.
     */
    public InstanceDao getInstanceDao() {
        // Builds the DAO on first use from the constructor's connection. A DAO already assigned to
        // the public field is kept instead.
        if (instanceDao == null) {
            instanceDao = new InstanceDaoHibernate(connection);
        }

        return instanceDao;
    }

    /**
     * @param uid is instance unique id.
     * @param includePatient should collect patient metadata.
     * @return object with metadata of instance.
     */
    @Override
    public Object getMetadata(String uid, boolean includePatient) {
        if (uid == null || uid.isEmpty()) {
            throw new IllegalArgumentException("Illegal instance uid argument.");
        }

        List<Object[]> result;

        /* Find instance by UID.*/
        try {
            if (includePatient) {
                result = getInstanceDao().getMetadataWithPatient(uid);
            }
            else {
                result = getInstanceDao().getMetadata(uid);
            }
        }
        catch(Exception e) {
            // Checked DAO exceptions are wrapped so the interface methods need no throws clause.
            throw new RuntimeException(e);
        }

        /* If not found throw exception.*/
        if (result == null || result.isEmpty()) {
            // A missing instance is an error here. getStudyUidByInstanceUid instead returns a null
            // value for it.
            throw new RuntimeException("Instance with UID " + uid + " does not exist.");
        }

        /* If found convert to data object and return it.*/
        try {
            if (includePatient) {
                return dataConverter.convertToInstancePatient(result);
            }
            else {
                return dataConverter.convertToInstance(result);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @param uid is instance unique id.
     * @return studyUID of it's study
     */
    @Override
    public Object getStudyUidByInstanceUid(String uid) {
        HashMap<String, String> result = new HashMap<>();

        // Only null is rejected; an empty uid still reaches the DAO.
        if (uid == null) {
            throw new IllegalArgumentException("Illegal file_ref pk argument.");
        }

        /* Get study UID of instance.*/
        try {
            // When the DAO returns several study UIDs, only the first is used.
            List<String> data = getInstanceDao().getStudyUidByInstanceUid(uid);

            if (data == null || data.isEmpty()) {
                // No match still returns a map holding the key "studyUid" with a null value, not
                // an exception.
                result.put("studyUid", null);
            }
            else {
                result.put("studyUid", data.get(0));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return result;
    }
}
