/*
 * Static helpers that turn PACS database strings into usable Java values and back: cleaning name
 * strings, replacing nulls with "", parsing and formatting dates, URL decoding, charset
 * re-encoding, reading a text file and pulling key = value pairs from it, and turning file URIs
 * into plain paths. Date helpers log a warning and return null on bad input instead of throwing,
 * while encoding and file I/O failures are rethrown as RuntimeException. cleanAndEncode chains
 * removeExtraCharsFromDbString and utf8Encode, and getIniData relies on getFileContent ending
 * every line with '\n'.
 */
package com.ellerel.pacs.gateway.sdk.utils;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataUtils {

    private static final Logger LOG = LoggerFactory.getLogger(DataUtils.class);

    /**
     * Drops every '*' and turns each '^' into a space, then trims, so "DOE^JOHN*" becomes "DOE
     * JOHN"; null comes back as null.
     */
    public static String removeExtraCharsFromDbString(String value) {
        if (value == null) {
            return value;
        }

        return value.replace("*", "").replace("^", " ").trim();
    }

    /**
     * Overwrites each element in place with its string form, or "" for null, and returns the same
     * array; the array's runtime component type must accept String or the store throws
     * ArrayStoreException.
     */
    public static Object[] avoidNull(Object[] data) {
        if (data == null) {
            return data;
        }

        int dataCount = data.length;
        for (int i = 0; i < dataCount; i++) {
            data[i] = avoidNull(data[i]);
        }

        return data;
    }

    public static String avoidNull(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * Reads the epoch milliseconds in the JVM default zone; a null date throws inside the try and
     * ends up as a logged warning and a null result.
     */
    public static LocalDateTime convertToLocalDateTime(final Date date) {
        try {
            Instant instant = Instant.ofEpochMilli(date.getTime());
            return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        } catch (final Exception e) {
            LOG.warn("Failed to convert value <{}> to date.", date);
            return null;
        }
    }

    /**
     * Null or blank input returns null without logging; only text that fails to parse against dtf
     * is logged.
     */
    public static LocalDate parseStringToLocalDate(final String value, final DateTimeFormatter dtf) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return LocalDate.parse(value, dtf);
        } catch (final Exception e) {
            LOG.warn("Failed to convert value <{}> to date.", value);
            return null;
        }
    }

    /**
     * Same contract as parseStringToLocalDate, for times.
     */
    public static LocalTime parseStringToLocalTime(final String value, final DateTimeFormatter dtf) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return LocalTime.parse(value, dtf);
        } catch (final Exception e) {
            LOG.warn("Failed to convert value <{}> to date.", value);
            return null;
        }
    }

    /**
     * A missing format is a caller error and throws, whereas a missing date just yields null.
     */
    public static String convertDateTimeToString(final DateFormat df, final Date value) {
        if (df == null) {
            throw new IllegalArgumentException("Date format does not specified.");
        }
        if (value == null) {
            return null;
        }
        try {
            return df.format(value);
        } catch (final Exception e) {
            LOG.warn("Failed to convert date/time value <{}> to string format.", value);
            return null;
        }
    }

    /**
     * Date and time are joined with no separator, so dtf must describe both, for example
     * "yyyyMMdd" + "HHmmss.SSS" parsed with PACS_DB_DATETIME_FORMATTER; if either part is null or
     * blank the result is null.
     */
    public static LocalDateTime parseStringToLocalDateTime(final String date, final String time, final DateTimeFormatter dtf) {
        if (date == null || date.trim().isEmpty() || time == null || time.trim().isEmpty()) {
            return null;
        }
        try {
            return LocalDateTime.parse(date + time, dtf);
        } catch (final Exception e) {
            LOG.warn("Failed to convert value <{}> to date.", date + time);
            return null;
        }
    }

    /**
     * A null or empty url or encoding returns the url undecoded; otherwise '+' becomes a space and
     * %XX sequences are decoded, and an unknown encoding name surfaces as RuntimeException.
     */
    public static String decodeURL(String url, String encoding) {
        if (url == null || url.isEmpty()) {
            return url;
        }

        if (encoding == null || encoding.isEmpty()) {
            return url;
        }

        try {
            url = URLDecoder.decode(url, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return url;
    }

    /**
     * With "auto", a charset is first guessed from the string's bytes in the platform charset. The
     * string is then encoded with the chosen charset and decoded with whatever charset the
     * detector picks for those bytes, which may differ. dataEncoding must not be null. Each call
     * has its own detector, as callers run on many threads.
     */
    public static String utf8Encode(String data, String dataEncoding) {
        if (data == null || data.isEmpty()) {
            return data;
        }

        if (dataEncoding.isEmpty()) {
            return data;
        }

        try {
            CharsetDetector detector = new CharsetDetector();
            CharsetMatch match;
            String useEncoding;
            if (dataEncoding.equals("auto")) {
                detector.setText(data.getBytes());
                match = detector.detect();
                useEncoding = match.getName();
            } else {
                useEncoding = dataEncoding;
            }

            // An unknown charset name throws UnsupportedEncodingException here, which is rethrown
            // unchecked.
            detector.setText(data.getBytes(useEncoding));
            match = detector.detect();
            data = match.getString();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return data;
    }

    /**
     * Matches a word, at least one whitespace, '=' and then text up to the last '#' on the line,
     * or else up to the line end; '#' is removed and the value trimmed, so "port = 104 # note"
     * gives port -> "104". "port=104" has no whitespace before '=' and is skipped; a repeated key
     * keeps its last value. A null or empty path, or a missing or empty file, gives an empty map.
     */
    public static HashMap<String, String> getIniData(String iniFilePath) {
        HashMap<String, String> data = new HashMap<>();
        if (iniFilePath == null || iniFilePath.isEmpty()) {
            return data;
        }

        String iniContent = getFileContent(iniFilePath);
        if (iniContent.isEmpty()) {
            return data;
        }

        Pattern p = Pattern.compile("(\\w+)\\s+=(.*#|.*\n|)", Pattern.MULTILINE);
        Matcher m = p.matcher(iniContent);
        while (m.find()) {
            data.put(m.group(1).trim(), m.group(2).replaceAll("#", "").trim());
        }

        return data;
    }

    /**
     * Decodes the file as UTF-8 line by line and ends each line with '\n' whatever its original
     * line ending; a missing path or a directory returns "" rather than throwing.
     */
    public static String getFileContent(String fileName) {
        FileInputStream fis = null;

        StringBuilder inputStringBuilder = null;
        BufferedReader bufferedReader = null;
        try {
            File f = new File(fileName);
            if (!f.exists() || f.isDirectory()) {
                return "";
            }

            fis = new FileInputStream(fileName);
            inputStringBuilder = new StringBuilder();
            bufferedReader = new BufferedReader(new InputStreamReader(fis, Constants.UTF8_ENCODING));
            String line = bufferedReader.readLine();
            while (line != null) {
                inputStringBuilder.append(line);
                inputStringBuilder.append('\n');
                line = bufferedReader.readLine();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return inputStringBuilder != null ? inputStringBuilder.toString() : "";
    }

    /**
     * "-99" for "MP4" and the three listed transfer syntax UIDs, "0" for anything else including
     * null.
     */
    public static String getNumberFrames(String transferSyntax) {
        if (transferSyntax != null &&
            (transferSyntax.equals("MP4") ||
             transferSyntax.equals("1.2.840.10008.1.2.4.100") ||
             transferSyntax.equals("1.2.840.10008.1.2.4.102") ||
             transferSyntax.equals("1.2.840.10008.1.2.4.103"))) {
            return "-99";
        } else {
            return "0";
        }
    }

    public static String stripUriPrefix(final String path) {
        String result = avoidNull(path);
        result = result.replaceAll("file:/{4}", "//");
        result = result.replaceAll("file:/{3}", "/");
        result = result.replaceAll("file:/{2}", "//");
        result = result.replaceAll("file:/", "/");

        // drop the leading slash before a Windows drive letter ("/C:/..." -> "C:/...")
        if (Constants.WIN_DISK_PART_IN_URI.matcher(result).find()) {
            result = result.substring(1);
        }

        return result;
    }

    /**
     * Cleaning runs before re-encoding, so '^' separators are already spaces when the charset is
     * detected; a null name comes back null.
     */
    public static String cleanAndEncode(String name, String dataEncoding) {
        name = removeExtraCharsFromDbString(name);
        name = utf8Encode(name, dataEncoding);

        return name;
    }
}
