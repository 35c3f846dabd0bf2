package com.ellerel.pacs.gateway.example;

import com.ellerel.pacs.gateway.sdk.ImageAPI;
import com.ellerel.pacs.gateway.sdk.SearchAPI;
import com.ellerel.pacs.gateway.sdk.StorageAPI;
import com.ellerel.pacs.gateway.sdk.model.Tags;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import org.dcm4che2.tool.dcmrcv.DcmRcv;

/**
 * An example host for the plug-ins of the older plugin API. It reads a properties file, creates
 * the plug-in classes that it names (search.class, image.class, storage.class) by their public
 * no-arg constructor, sets their parameter-map fields from the properties of the same names, and
 * runs the jobs whose inputs the file gives, printing the results:
 * <ul>
 * <li>findStudies with the filters "filter.&lt;Tags name&gt;" and the fields "fields" (Tags names);</li>
 * <li>findStudy of "study";</li>
 * <li>getImagePath and getImageInputStream of "study", "series" and "instance";</li>
 * <li>store of the file "store".</li>
 * </ul>
 * With "receiverPort", it first starts a storage receiver there, as AE "localAET", writing to
 * "cacheDir": the qr plug-in's C-MOVE sends the images to it.
 */
public class PluginHost {

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            properties.load(in);
        }

        if (properties.containsKey("receiverPort")) {
            DcmRcv receiver = new DcmRcv();
            receiver.setHostname("0.0.0.0");
            receiver.setPort(Integer.parseInt(properties.getProperty("receiverPort")));
            receiver.setAEtitle(properties.getProperty("localAET"));
            receiver.setDestination(properties.getProperty("cacheDir"));
            receiver.start();
        }

        SearchAPI search = (SearchAPI) create(properties, "search.class");
        if (search != null) {
            SearchAPI.Query query = new SearchAPI.Query();
            for (String name : properties.stringPropertyNames()) {
                if (name.startsWith("filter.")) {
                    query.addFilter(tag(name.substring("filter.".length())), properties.getProperty(name));
                }
            }
            for (String field : properties.getProperty("fields", "").split("\\s*,\\s*")) {
                if (!field.isEmpty()) {
                    query.addField(tag(field));
                }
            }
            System.out.println("findStudies:");
            search.findStudies(query).forEach(System.out::println);
            if (properties.containsKey("study")) {
                System.out.println("findStudy:");
                System.out.println(search.findStudy(properties.getProperty("study"), query.getFields()).orElse(null));
            }
        }

        ImageAPI image = (ImageAPI) create(properties, "image.class");
        if (image != null && properties.containsKey("instance")) {
            String study = properties.getProperty("study");
            String series = properties.getProperty("series");
            String sop = properties.getProperty("instance");
            System.out.println("getImagePath: " + image.getImagePath(study, series, sop));
            try (InputStream in = image.getImageInputStream(study, series, sop)) {
                System.out.println("getImageInputStream: " + in.readAllBytes().length + " bytes");
            }
        }

        StorageAPI storage = (StorageAPI) create(properties, "storage.class");
        if (storage != null && properties.containsKey("store")) {
            try (InputStream in = new FileInputStream(properties.getProperty("store"))) {
                storage.store(in);
            }
            System.out.println("store: " + properties.getProperty("store"));
        }
    }

    /**
     * The plug-in class named by the key, with each of its fields (and its superclasses') that the
     * properties name set from them; null when the key is absent.
     */
    private static Object create(Properties properties, String key) throws Exception {
        String className = properties.getProperty(key);
        if (className == null) {
            return null;
        }
        Object plugin = Class.forName(className).getConstructor().newInstance();
        for (Class<?> type = plugin.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                String value = properties.getProperty(field.getName());
                if (value != null) {
                    field.setAccessible(true);
                    field.set(plugin, convert(value, field.getType()));
                }
            }
        }
        return plugin;
    }

    private static Object convert(String value, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        }
        return value;
    }

    private static int tag(String name) throws Exception {
        return Tags.class.getField(name).getInt(null);
    }
}
