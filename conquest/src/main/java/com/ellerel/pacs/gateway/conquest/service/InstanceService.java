/*
 * Declares instance lookups by SOP instance UID: metadata, optionally with patient data, and the
 * UID of the owning study.
 */
package com.ellerel.pacs.gateway.conquest.service;

import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;

import java.util.HashMap;

public interface InstanceService {

    public InstanceMetadata getMetadata(String instanceUid, boolean includePatient);

    public HashMap<String, String> getStudyUidByInstanceUid(String instanceUid);

}
