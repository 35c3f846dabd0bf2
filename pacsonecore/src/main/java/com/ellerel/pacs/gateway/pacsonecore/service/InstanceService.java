package com.ellerel.pacs.gateway.pacsonecore.service;

/**
 * Represents service for fetching data about instances.
 */
public interface InstanceService {
    /**
     * @param uid is instance unique id.
     * @param includePatient should collect patient metadata.
     * @return object with metadata of instance.
     */
    Object getMetadata(String uid, boolean includePatient);

    /**
     * @param uid is instance unique id.
     * @return studyUID of it's study
     */
    Object getStudyUidByInstanceUid(String uid);
}
