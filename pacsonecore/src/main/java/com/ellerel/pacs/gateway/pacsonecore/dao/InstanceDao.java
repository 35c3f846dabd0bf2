/*
 * Declares instance lookups by UID that return raw query rows or plain strings.
 */
package com.ellerel.pacs.gateway.pacsonecore.dao;

import java.util.List;

public interface InstanceDao {
    List<Object[]> getMetadata(String instanceUid);

    List<Object[]> getMetadataWithPatient(String instanceUid);

    List<String> getStudyUidByInstanceUid(String instanceUid);
}
