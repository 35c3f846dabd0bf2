package com.ellerel.pacs.gateway.plugin.dcm4chee2.util;

import com.ellerel.pacs.gateway.plugin.dcm4chee2.exception.Dcm4chee2PluginException;
import com.ellerel.pacs.gateway.sdk.model.ExtraParameters;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Data utility.
 * </p>
 */
public class DataUtil
{
    /**
     * <p>
     * Private constructor with no arguments to prevent instantiation.
     * </p>
     */
    private DataUtil()
    {
    }

    private static final Logger LOG = LoggerFactory.getLogger(DataUtil.class);

    /**
     * <p>
     * Default, commonly used method date/time format.
     * </p>
     */
    public static final DateTimeFormatter DB_VALUE_DATETIME_FORMATTER
        = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * <p>
     * Default, commonly used method date format.
     * </p>
     */
    public static final DateTimeFormatter DB_VALUE_DATE_FORMATTER
        = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * <p>
     * Default, commonly used method time format.
     * </p>
     */
    public static final DateTimeFormatter DB_VALUE_TIME_FORMATTER
        = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * <p>
     * Macro date/time filter parsed values format.
     * </p>
     */
    public static final DateTimeFormatter FILTER_DB_DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    public static final String UTF8_ENCODING = "UTF-8";

    /**
     * <p>
     * Windows drive letter in URI.
     * </p>
     */
    public static final Pattern WIN_DISK_PART_IN_URI = Pattern.compile("/[a-zA-Z]:/");


    /**
     * <p>
     * Converts DB returned value to string. If value is null or character '*', empty string is returned.
     * </p>
     *
     * @param value value to convert
     *
     * @return object value as string
     */
    public static String convertDbValue(Object value)
    {
        if (value == null)
        {
            return "";
        }

        // A stored "*" is treated like null. Callers cannot tell the two apart, since both give an
        // empty string.
        if (value.equals("*"))
        {
            return "";
        }

        // This also catches non-String values whose text is "*". Every other value is returned as
        // its toString.
        return value.toString().equals("*") ? "" : value.toString();
    }

    /**
     * <p>
     * Converts DB returned patient name value to string. If value is null or character '*', empty string is
     * returned.
     * </p>
     *
     * @param value value to convert
     *
     * @return patient name as string
     */
    public static String convertPatientNameDbValue(Object value)
    {
        if (value == null)
        {
            return "";
        }
        // Carets separate name components, so "DOE^JOHN^^" becomes "DOE JOHN". Repeated inner
        // carets keep repeated spaces: "A^^B" gives "A  B".
        return DataUtil.convertDbValue(value).replace("^", " ").trim();
    }

    /**
     * <p>
     * Converts date/time to string.
     * </p>
     *
     * @param df        date/time format
     * @param dateValue date/time object to be converted
     *
     * @return string representation of provided parameters
     */
    public static String convertLocalDateTimeToString(DateTimeFormatter df, LocalDateTime dateValue)
    {
        // A missing formatter is a caller error and throws. A null value counts as absent data and
        // gives an empty string.
        if (df == null)
        {
            throw new IllegalArgumentException("Missing date formatter parameter");
        }

        if (dateValue == null)
        {
            return "";
        }

        try
        {
            // Any formatting error is logged and reported as an empty string, the same result as a
            // null input.
            return df.format(dateValue);
        }
        catch (Exception e)
        {
            LOG.error("Failed to convert date/time value <{}> to string format.", dateValue);

            return "";
        }
    }

    /**
     * <p>
     * Converts string to date/time value.
     * </p>
     *
     * @param df        LocalDateTime pattern
     * @param dateValue string value to convert
     *
     * @return date/time value
     */
    public static LocalDateTime convertStringToLocalDateTime(DateTimeFormatter df, String dateValue)
    {
        if (df == null)
        {
            throw new IllegalArgumentException("Missing date formatter parameter");
        }

        if (dateValue == null)
        {
            return null;
        }

        try
        {
            // The whole string must match the pattern and supply a time. A date-only pattern such
            // as DB_VALUE_DATE_FORMATTER cannot build a LocalDateTime, so this returns null.
            return LocalDateTime.parse(dateValue, df);
        }
        catch (Exception e)
        {
            LOG.error("Failed to convert string <{}> to date/time value.", dateValue);

            return null;
        }
    }

    /**
     * <p>
     * Converts String to Unicode format (UTF-8), using specified character encoding space.
     * </p>
     *
     * @param str      string to be converted
     * @param encoding character encoding to use
     *
     * @return converted string
     */
    public static String getUnicode(String str, String encoding)
    {
        String result = str;

        if (str != null && !str.isEmpty())
        {
            // An empty encoding returns the input unchanged.
            if (!encoding.isEmpty())
            {
                try
                {
                    // This re-reads the bytes of str in the given charset as UTF-8. It only yields
                    // readable text when str holds UTF-8 bytes that were decoded with that
                    // charset. An unknown charset name leaves the input unchanged.
                    result = new String(str.getBytes(encoding), StandardCharsets.UTF_8);
                }
                catch (UnsupportedEncodingException e)
                {
                    LOG.error("Failed to get unicode string [{}]", str);
                }
            }
        }

        return result;
    }

    /**
     * <p>
     * Decodes url address
     * </p>
     *
     * @param url          url address
     * @param defaultCoder default coder
     *
     * @return url represented in decoded characters
     */
    public static String decodeURL(String url, String defaultCoder)
    {
        if (url == null || url.isEmpty())
        {
            return url;
        }

        // Without a charset no decoding happens; the URL is returned as given.
        if (defaultCoder == null || defaultCoder.isEmpty())
        {
            return url;
        }

        try
        {
            // URLDecoder turns "+" into a space as well as decoding %XX, so "a%20b+c" becomes "a b
            // c".
            url = URLDecoder.decode(url, defaultCoder);
        }
        catch (UnsupportedEncodingException e)
        {
            // An unknown charset name is rethrown as a plugin exception, unlike getUnicode, which
            // only logs.
            throw new Dcm4chee2PluginException(e);
        }

        return url;
    }

    /**
     * <p>
     * Builds the path using specified directory path and file path. If the result is not absolute, it is
     * resolved against the default storage path.
     * </p>
     *
     * @param dirPath            directory path
     * @param filePath           file path
     * @param defaultStoragePath default storage path
     *
     * @return full file path
     */
    public static String buildPathString(String dirPath, String filePath, String defaultStoragePath)
    {
        String path = Paths.get(dirPath, filePath).toString();

        // The path counts as absolute when it starts with "/", has ":" as its second character
        // ("C:..."), or starts with a backslash. Anything else goes under defaultStoragePath. For
        // example, dirPath "archive", filePath "x/1.dcm" and default "/data" give
        // "/data/archive/x/1.dcm" on Unix.
        if (path.charAt(0) != '/' && path.charAt(1) != ':' && !path.startsWith("\\"))
        {
            path = Paths.get(defaultStoragePath, path).toString();
        }

        return path;
    }

    /**
     * <p>
     * Converts an extra parameters collection into a map with parameter names(string) and object values.
     * </p>
     *
     * @param extraParameters an extra parameters entity
     *
     * @return map with parameter names and values
     */
    public static Map extraParamsToReadableMap(ExtraParameters extraParameters)
    {
        Map<String, Object> result = new HashMap<>();

        // Null or empty input gives an empty map, never null.
        if (extraParameters != null && !extraParameters.isEmpty())
        {
            for (ExtraParameters.Parameter item : ExtraParameters.Parameter.values())
            {
                Object value = extraParameters.getParameter(item);
                // Parameters without a value are left out, so a missing key means no value. Keys
                // are the enum constant names.
                if (value != null)
                {
                    result.put(item.name(), value);
                }
            }
        }
        return result;
    }

}
