/*
 * Declares a single query that reports whether study notes are available.
 */
package com.ellerel.pacs.gateway.dcm4chee.dao;

public interface StudyNotesDao {

    boolean isSupported();
}
