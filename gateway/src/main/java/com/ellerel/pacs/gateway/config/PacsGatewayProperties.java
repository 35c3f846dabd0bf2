package com.ellerel.pacs.gateway.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.convert.ConversionException;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * The configured PACS, bound from gateway.pacs[i].*, in configuration order. Registered by
 * PacsGatewayConfiguration's @EnableConfigurationProperties, so it is no component itself.
 */
@ConfigurationProperties(prefix = "gateway")
public class PacsGatewayProperties {

    private List<SinglePacsProperties> pacs = new ArrayList<>();

    public List<SinglePacsProperties> getPacs() {
        return pacs;
    }

    public void setPacs(List<SinglePacsProperties> pacs) {
        this.pacs = pacs;
    }

    /**
     * One PACS as written: "type" picks its class, every other key is the name of a constructor
     * parameter's @ConfigValue.
     */
    public static class SinglePacsProperties extends HashMap<String, String> {

        public String getType() {
            return get("type");
        }

        /**
         * The value converted to the given type (String, Integer, Boolean, File); an empty value
         * gives null for a Boolean or an Integer. A missing key, or a value that does not convert,
         * throws IllegalStateException.
         */
        public <T> T getRequiredProperty(String name, Class<T> targetType) {
            if (!containsKey(name)) {
                throw new IllegalStateException("Required key '" + name + "' not found");
            }
            String value = get(name);
            try {
                return DefaultConversionService.getSharedInstance().convert(value, targetType);
            } catch (ConversionException e) {
                throw new IllegalStateException("Value '" + value + "' of key '" + name + "' cannot be converted to "
                        + targetType.getSimpleName(), e);
            }
        }
    }
}
