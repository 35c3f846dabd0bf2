package com.ellerel.pacs.gateway.plugin.qr;

/**
 * Any failure of the qr plug-in. Unchecked, so plug-in calls need not declare it.
 */
public class QRPluginException extends RuntimeException {

    public QRPluginException(String message) {
        super(message);
    }

    public QRPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
