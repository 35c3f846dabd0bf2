package com.ellerel.pacs.gateway.sdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A study of the plug-in API, with its series in the order added.
 */
public class Study extends Attributes {

    private final Map<String, Series> series = new LinkedHashMap<>();

    public Study(String uid) {
        super(uid);
    }

    public void addSeries(Series seriesItem) {
        series.put(seriesItem.getUid(), seriesItem);
    }

    public boolean hasSeries(String uid) {
        return series.containsKey(uid);
    }

    public Series getSeries(String uid) {
        return series.get(uid);
    }

    /**
     * The study, then each series and its images, one per line.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("Study ").append(super.toString());
        series.values().forEach(seriesItem -> text.append("\n  ").append(seriesItem));
        return text.toString();
    }
}
