package com.ellerel.pacs.gateway.sdk.model;

/**
 * An image (SOP instance) of the plug-in API.
 */
public class Image extends Attributes {

    public Image(String uid) {
        super(uid);
    }
}
