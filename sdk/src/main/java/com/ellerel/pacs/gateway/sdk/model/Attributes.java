package com.ellerel.pacs.gateway.sdk.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A study, series or image of the plug-in API: its UID and its attributes by tag, in the order
 * set.
 */
public abstract class Attributes {

    private final String uid;
    private final Map<Integer, Object> attributes = new LinkedHashMap<>();

    protected Attributes(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setAttribute(int tag, Object value) {
        attributes.put(tag, value);
    }

    public Object getAttribute(int tag) {
        return attributes.get(tag);
    }

    /**
     * The UID and the attributes, e.g. "1.2.3 {00080020=2024-01-15}".
     */
    @Override
    public String toString() {
        return uid + " " + attributes.entrySet().stream()
                .map(attribute -> String.format("%08X=%s", attribute.getKey(), attribute.getValue()))
                .collect(Collectors.joining(", ", "{", "}"));
    }
}
