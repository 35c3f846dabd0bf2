package com.ellerel.pacs.gateway.sdk;

import com.ellerel.pacs.gateway.sdk.model.ExtraParameters;
import com.ellerel.pacs.gateway.sdk.model.Study;
import com.ellerel.pacs.gateway.sdk.model.Tags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Study search of the plug-in API. A plug-in implements the two plain forms; the forms with
 * ExtraParameters, and the lookup by Query, fall back to them unless the plug-in overrides them.
 */
public interface SearchAPI {

    /**
     * The studies that match the query's filters, with the query's fields.
     */
    Collection<Study> findStudies(Query query);

    default Collection<Study> findStudies(Query query, ExtraParameters extraParameters) {
        return findStudies(query);
    }

    /**
     * One study with its series and images, or empty.
     */
    Optional<Study> findStudy(String uid, Collection<Integer> fields);

    default Optional<Study> findStudy(String uid, Collection<Integer> fields, ExtraParameters extraParameters) {
        return findStudy(uid, fields);
    }

    /**
     * The study named by the query's STUDY_INSTANCE_UID filter.
     */
    default Optional<Study> findStudy(Query query) {
        Object uid = query.getFilters().get(Tags.STUDY_INSTANCE_UID);
        return findStudy(uid == null ? null : uid.toString(), query.getFields());
    }

    default Optional<Study> findStudy(Query query, ExtraParameters extraParameters) {
        return findStudy(query);
    }

    /**
     * Filters (a tag and the value to match, a String) and the fields (tags) that answers carry.
     */
    class Query {

        private final Map<Integer, Object> filters = new LinkedHashMap<>();
        private final List<Integer> fields = new ArrayList<>();

        public Query addFilter(int tag, Object value) {
            filters.put(tag, value);
            return this;
        }

        public Query addField(int tag) {
            fields.add(tag);
            return this;
        }

        public Map<Integer, Object> getFilters() {
            return filters;
        }

        public List<Integer> getFields() {
            return fields;
        }
    }
}
