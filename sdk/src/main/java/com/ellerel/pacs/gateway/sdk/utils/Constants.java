/*
 * Shared constants for the gateway SDK: modality codes and a series description to exclude, date
 * and time formats for PACS database strings and metadata output, a path separator, an encoding
 * name, and a pattern that finds a Windows drive letter inside a file URI path.
 */
package com.ellerel.pacs.gateway.sdk.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class Constants {

    /**
     * Arrays.asList gives a fixed-size list, so add or remove calls on it throw
     * UnsupportedOperationException.
     */
    public static final List<String> modalitiesToExclude = Arrays.asList("PR", "KO");

    public static final String seriesDescriptionToExclude = "presentation state";

    public static final DateTimeFormatter PACS_DB_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    public static final DateTimeFormatter PACS_DB_TIME_FORMATTER = DateTimeFormatter.ofPattern("HHmmss.SSS");
    /**
     * The date pattern followed directly by the time pattern, so it fits the unseparated date +
     * time string that DataUtils.parseStringToLocalDateTime builds.
     */
    public static final DateTimeFormatter PACS_DB_DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss.SSS");

    public static final DateFormat PACS_DB_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    public static final DateFormat METADATA_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static final DateFormat METADATA_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");

    public static final String FILE_PATH_SEPARATOR = "/";
    public static final String UTF8_ENCODING = "UTF-8";

    /**
     * Matches a slash, one drive letter, a colon and a slash anywhere in the string, such as
     * "/C:/" in "/C:/images/a.dcm".
     */
    public static final Pattern WIN_DISK_PART_IN_URI = Pattern.compile("/[a-zA-Z]:/");

}
