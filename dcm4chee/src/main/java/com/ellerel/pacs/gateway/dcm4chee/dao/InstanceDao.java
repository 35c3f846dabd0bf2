/*
 * Declares lookups between instance UIDs, instance keys and their study's UID.
 */
package com.ellerel.pacs.gateway.dcm4chee.dao;

public interface InstanceDao {
    Object getInstance(String iuid);

    String getStudyUidByInstanceUid(String instanceUid);

    Integer getPkByIuid(String iuid);

    String getIuidByPk(Integer pk);

}
