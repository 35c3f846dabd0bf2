/*
 * Turns one PACS configuration entry into a live Pacs instance by reflection. The entry's type
 * string picks an implementation class from a static registry, and that class's first public
 * constructor is used. Each constructor parameter is filled by looking up the property named in
 * its @ConfigValue annotation, requested as the parameter's declared type. Lookup and construction
 * failures surface as an unchecked PacsFactoryException.
 */
package com.ellerel.pacs.gateway.config;

import com.ellerel.pacs.gateway.conquest.ConquestPacs;
import com.ellerel.pacs.gateway.dcm4chee2.Dcm4chee2Pacs;
import com.ellerel.pacs.gateway.dcm4chee4.Dcm4chee4Pacs;
import com.ellerel.pacs.gateway.dcm4chee5.Dcm4chee5Pacs;
import com.ellerel.pacs.gateway.filesystem.FileSystemPacs;
import com.ellerel.pacs.gateway.pacsone.PacsOnePacs;
import com.ellerel.pacs.gateway.pacsone13.PacsOne13Pacs;
import com.ellerel.pacs.gateway.pacsone21.PacsOne21Pacs;
import com.ellerel.pacs.gateway.qr.QrPacs;
import com.ellerel.pacs.gateway.sdk.Pacs;
import com.ellerel.pacs.gateway.sdk.annotations.ConfigValue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class PacsFactory {
    /**
     * Maps config type keys to implementation classes; it is filled once in the static block and
     * only read afterwards. Keys match exactly and case-sensitively, so "pacsone", "pacsone13" and
     * "pacsone21" are three separate choices.
     */
    private static final Map<String, Class<? extends Pacs>> PACS_MAP = new HashMap<>();

    private final PacsGatewayProperties.SinglePacsProperties properties;

    static {
        PACS_MAP.put("qr", QrPacs.class);
        PACS_MAP.put("dcm4chee4", Dcm4chee4Pacs.class);
        PACS_MAP.put("dcm4chee2", Dcm4chee2Pacs.class);
        PACS_MAP.put("dcm4chee5", Dcm4chee5Pacs.class);
        PACS_MAP.put("conquest", ConquestPacs.class);
        PACS_MAP.put("filesystem", FileSystemPacs.class);
        PACS_MAP.put("pacsone13", PacsOne13Pacs.class);
        PACS_MAP.put("pacsone21", PacsOne21Pacs.class);
        PACS_MAP.put("pacsone", PacsOnePacs.class);
    }

    PacsFactory(PacsGatewayProperties.SinglePacsProperties properties) {
        this.properties = properties;
    }

    Pacs build() {
        return build(properties.getType());
    }

    private Pacs build(String type) {
        // A type with no registry entry, including null (the map holds no null key), is rejected
        // before any reflection happens.
        if (!PACS_MAP.containsKey(type))
            throw new PacsFactoryException("Specified PACS(\"" + type + "\") type is not supported");

        return build(PACS_MAP.get(type));
    }

    private <T extends Pacs> T build(Class<T> pacsClass) {
        return build(getConstructor(pacsClass));
    }

    private <T extends Pacs> T build(Constructor<T> constructor) {
        // The try also covers parameter collection, so an IllegalStateException from a property
        // lookup is wrapped along with errors thrown by the constructor itself
        // (InvocationTargetException).
        try {
            // Values are collected in the parameters' declaration order, so the array lines up
            // positionally with the constructor; e.g. (@ConfigValue("host") String,
            // @ConfigValue("aet") String) receives {host value, aet value}.
            return constructor.newInstance(collectParameters(constructor.getParameters()));
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | IllegalStateException e) {
            throw new PacsFactoryException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Pacs> Constructor<T> getConstructor(Class<T> pacsClass) {
        // Only index 0 is tried, and getConstructors gives no guaranteed order, so the choice is
        // only predictable when the class has a single public constructor.
        return (Constructor<T>) pacsClass.getConstructors()[0];
    }

    private Object[] collectParameters(Parameter[] requiredParameters) {
        return Arrays.stream(requiredParameters)
                .map(this::getConfigValue)
                .toArray();
    }

    private Object getConfigValue(Parameter parameter) {
        // Every constructor parameter needs @ConfigValue; its value is the property name looked up
        // in this entry.
        ConfigValue annotation = parameter.getAnnotation(ConfigValue.class);
        return getConfigValue(annotation.value(), parameter.getType());
    }

    private Object getConfigValue(String name, Class<?> type) {
        return properties.getRequiredProperty(name, type);
    }

    /**
     * Unchecked, so build() and the bean method need no throws clause; the private constructors
     * mean only the factory creates it.
     */
    static final class PacsFactoryException extends RuntimeException {

        private PacsFactoryException(String message) {
            super(message);
        }

        private PacsFactoryException(Throwable cause) {
            super(cause);
        }
    }
}
