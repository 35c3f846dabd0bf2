package com.ellerel.pacs.gateway.plugin.dcm4chee2.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Maps remote storage path prefixes to local ones according to provided mapping rules.
 * </p>
 */
public class StorageMapper
{
    private static final Logger LOG = LoggerFactory.getLogger(StorageMapper.class);

    /**
     * <p>
     * Stores mappings collection with FROM-TO pairs as key and value.
     * </p>
     */
    private Map<String, String> mappings = new LinkedHashMap<>();


    /**
     * <p>
     * Constructor.
     * </p>
     *
     * @param mappedStorageLocations mapped storage location as a key value pairs delimited by semicolon
     */
    public StorageMapper(String mappedStorageLocations)
    {
        init(mappedStorageLocations);
    }

    /**
     * <p>
     * Initialize mapper with given mappings. The mapping string must have the form
     * "from1=to1; ...; fromN=toN" (spaces are allowed).
     * </p>
     *
     * @param mappedStorageLocations mapped storage location as a key value pairs delimited by semicolon
     */
    private void init(String mappedStorageLocations)
    {

        mappings.clear();

        // Without configuration the map stays empty, and toLocal then returns paths unchanged
        // without a warning.
        if (mappedStorageLocations == null || mappedStorageLocations.isEmpty())
        {
            return;
        }
        for (String item : mappedStorageLocations.split(";"))
        {
            // Blank entries, such as the one after a trailing ";", are skipped.
            String m = item.trim();
            if (m.length() == 0)
            {
                continue;
            }
            String[] pair = m.split("=", -1); // don't remove empty strings
            // Exactly one "=" is required. "a=b=c" is rejected, while "a=" is accepted and maps
            // the prefix to an empty string.
            if (pair.length != 2)
            {
                throw new IllegalArgumentException("Not in FROM=TO format: '" + item + "'");
            }
            String from = pair[0].trim();
            if (from.isEmpty())
            {
                throw new IllegalArgumentException("Replacing an empty string: '" + item + "'");
            }
            // Insert a mapping if its 'from' prefix isn't yet in the list. This avoids replacing
            // the same prefix twice.
            if (!mappings.containsKey(from))
            {
                mappings.put(from, pair[1].trim());
            }
        }
    }

    /**
     * <p>
     * Map input string (path) from remote storage. Returns the mapped string. If the input path doesn't
     * match any configured 'from' value, returns the input string unchanged.
     * </p>
     *
     * @param remote string value
     *
     * @return mapped input string value
     */
    public String toLocal(String remote)
    {
        // The first matching prefix in configuration order wins, since LinkedHashMap keeps
        // insertion order. With "/mnt=/x; /mnt/a=/y", the path "/mnt/a/f" becomes "/x/a/f".
        // Matching is by plain string, so "/mnt" also matches "/mnt2/f".
        for (Map.Entry<String, String> m : mappings.entrySet())
        {
            if (remote.startsWith(m.getKey()))
            {
                return m.getValue() + remote.substring(m.getKey().length());
            }
        }
        // The warning is logged only when mappings exist, so an unconfigured mapper stays silent.
        if (!mappings.isEmpty())
        {
            LOG.warn("Failed to remap: '{}' doesn't match configured prefixes {}", remote, this);
        }
        return remote;
    }

    /**
     * <p>
     * Returns this remapper configured string representation.
     * </p>
     *
     * @return string representation
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> m : mappings.entrySet())
        {
            // The separator goes between entries only, so a single mapping prints as "[{from=a,
            // to=b}]".
            if (!result.toString().isEmpty())
            {
                result.append(", ");
            }
            result.append(String.format("{from=%s, to=%s}", m.getKey(), m.getValue()));
        }

        return String.format("[%s]", result.toString());
    }

    /**
     * <p>
     * Returns mappings collection.
     * </p>
     *
     * @return mappings collection
     */
    public Map<String, String> getMappings()
    {
        // This returns the internal map itself, so changes made through it alter later toLocal
        // results.
        return mappings;
    }

}
