/*
 * Unchecked exception raised when plugin setup fails, such as an unsupported database.
 */
package com.ellerel.pacs.gateway.plugin.conquest.utils;

public class ConquestPluginException extends RuntimeException {

    public ConquestPluginException(String msg) {
        super(msg);
    }
}
