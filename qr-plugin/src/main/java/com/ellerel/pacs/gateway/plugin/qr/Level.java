package com.ellerel.pacs.gateway.plugin.qr;

/**
 * Query/Retrieve levels of a study search; the name is the value of (0008,0052).
 */
public enum Level {
    STUDY,
    SERIES
}
