/*
 * Unchecked exception that carries only a message string, with no cause.
 */
package com.ellerel.pacs.gateway.sdk;

public class PacsGatewayException extends RuntimeException {

    public PacsGatewayException(String message) {
        super(message);
    }

}
