package com.ellerel.pacs.gateway.sdk.model;

import java.util.EnumMap;
import java.util.Map;

/**
 * Parameters that a host hands a plug-in call beside the query, such as the patients that the
 * caller may see.
 */
public class ExtraParameters {

    public enum Parameter {
        /**
         * The IDs of the patients whose studies the caller may see.
         */
        RESTRICTIONS_PATIENTS
    }

    private final Map<Parameter, Object> parameters = new EnumMap<>(Parameter.class);

    public boolean isEmpty() {
        return parameters.isEmpty();
    }

    public Object getParameter(Parameter parameter) {
        return parameters.get(parameter);
    }

    public ExtraParameters setParameter(Parameter parameter, Object value) {
        parameters.put(parameter, value);
        return this;
    }
}
