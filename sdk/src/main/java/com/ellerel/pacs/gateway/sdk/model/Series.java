/*
 * A series keeps its images keyed by SOP UID in insertion order; toString prints the series line
 * and then one indented line per image, which Study.toString nests under its own line.
 */
package com.ellerel.pacs.gateway.sdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A series of the plug-in API, with its images in the order added.
 */
public class Series extends Attributes {

    private final Map<String, Image> images = new LinkedHashMap<>();

    public Series(String uid) {
        super(uid);
    }

    public void addImage(Image image) {
        // An image with a UID already present replaces the earlier one and keeps its place in the
        // order.
        images.put(image.getUid(), image);
    }

    public boolean hasImage(String uid) {
        return images.containsKey(uid);
    }

    public Image getImage(String uid) {
        return images.get(uid);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("Series ").append(super.toString());
        images.values().forEach(image -> text.append("\n    Image ").append(image));
        return text.toString();
    }
}
