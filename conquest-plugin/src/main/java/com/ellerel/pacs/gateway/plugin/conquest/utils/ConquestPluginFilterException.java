/*
 * Unchecked exception type that carries only a message string.
 */
package com.ellerel.pacs.gateway.plugin.conquest.utils;

public class ConquestPluginFilterException extends RuntimeException {

    public ConquestPluginFilterException(String msg) {
        super(msg);
    }
}
