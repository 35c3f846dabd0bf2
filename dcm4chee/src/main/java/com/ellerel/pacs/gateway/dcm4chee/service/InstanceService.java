/*
 * Declares instance lookups: metadata by instance UID, optionally with patient data, and
 * string-map lookups between instance UID, primary key and study UID.
 */
package com.ellerel.pacs.gateway.dcm4chee.service;

import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;

import java.util.HashMap;

public interface InstanceService {

    InstanceMetadata getMetadata(String instanceUid, boolean includePatient);

    HashMap<String, String> getStudyUidByInstanceUid(String instanceUid);

    HashMap<String, String> getPkByIuid(String iuid);

    HashMap<String, String> getIuidByPk(String pk);

}
