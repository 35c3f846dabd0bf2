/*
 * Checks DataUtils' helpers group by group: INI reading from a temporary file, file URI stripping,
 * the frame-count marker, date and time parsing and formatting with the Constants formatters, name
 * cleanup and charset encoding. The last test checks that utf8Encode gives each of several threads
 * back its own text. Blank, badly formatted or null input gives null, an empty string or an empty
 * map rather than an exception. The exception is a null format for convertDateTimeToString, which
 * throws.
 */
package com.ellerel.pacs.gateway.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void iniDataNeedsSpaceBeforeEqualsAndDropsComments() throws Exception {
        File ini = tmp.newFile("pacs.ini");
        // Three lines: the comment after # is dropped, Port has no spaces around = and so is not
        // read, and a path value keeps its slashes.
        Files.write(ini.toPath(), "Database = pacsdb # the name\nPort=3306\nMAGDevice0 = /data/mag0".getBytes(StandardCharsets.UTF_8));

        Map<String, String> data = DataUtils.getIniData(ini.getPath());

        assertEquals("pacsdb", data.get("Database"));
        assertEquals("/data/mag0", data.get("MAGDevice0"));
        assertFalse(data.containsKey("Port"));
        // A missing file gives an empty map, not an exception.
        assertEquals(0, DataUtils.getIniData(new File(tmp.getRoot(), "missing.ini").getPath()).size());
    }

    @Test
    public void stripUriPrefixGivesPlainPaths() {
        assertEquals("/data/archive", DataUtils.stripUriPrefix("file:///data/archive"));
        assertEquals("/data/archive", DataUtils.stripUriPrefix("file:/data/archive"));
        // The slash before a drive letter is removed too, so the result starts with C:; null gives
        // an empty string.
        assertEquals("C:/archive", DataUtils.stripUriPrefix("file:/C:/archive"));
        assertEquals("", DataUtils.stripUriPrefix(null));
    }

    @Test
    public void numberOfFramesIsUnknownOnlyForVideo() {
        // Both these values give -99, while the other transfer syntax UID shown and null give 0.
        assertEquals("-99", DataUtils.getNumberFrames("1.2.840.10008.1.2.4.102"));
        assertEquals("-99", DataUtils.getNumberFrames("MP4"));
        assertEquals("0", DataUtils.getNumberFrames("1.2.840.10008.1.2.1"));
        assertEquals("0", DataUtils.getNumberFrames(null));
    }

    @Test
    public void parseAndConvertHelpersGiveNullOnBlankOrBadInput() {
        assertEquals(LocalDate.of(2024, 1, 15), DataUtils.parseStringToLocalDate("20240115", Constants.PACS_DB_DATE_FORMATTER));
        assertNull(DataUtils.parseStringToLocalDate(" ", Constants.PACS_DB_DATE_FORMATTER));
        // The date formatter reads 20240115 but not a dashed date. The time formatter needs the
        // .000 fraction, so 102030 alone gives null.
        assertNull(DataUtils.parseStringToLocalDate("2024-01-15", Constants.PACS_DB_DATE_FORMATTER));
        assertEquals(LocalTime.of(10, 20, 30), DataUtils.parseStringToLocalTime("102030.000", Constants.PACS_DB_TIME_FORMATTER));
        assertNull(DataUtils.parseStringToLocalTime("102030", Constants.PACS_DB_TIME_FORMATTER));
        assertEquals(LocalDateTime.of(2024, 1, 15, 10, 20, 30),
                DataUtils.parseStringToLocalDateTime("20240115", "102030.000", Constants.PACS_DB_DATETIME_FORMATTER));
        // An empty time makes the whole date-time null rather than midnight.
        assertNull(DataUtils.parseStringToLocalDateTime("20240115", "", Constants.PACS_DB_DATETIME_FORMATTER));
        assertNull(DataUtils.convertToLocalDateTime(null));
        assertNull(DataUtils.convertDateTimeToString(Constants.METADATA_DATE_FORMAT, null));
        // The caret becomes a space and the trailing asterisk is dropped.
        assertEquals("DOE JOHN", DataUtils.removeExtraCharsFromDbString("DOE^JOHN*"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void convertDateTimeToStringRequiresAFormat() {
        // A null format throws even when a date is given, while a null date with a format gives
        // null.
        DataUtils.convertDateTimeToString(null, new java.util.Date());
    }

    @Test
    public void utf8EncodeWithNamedAndAutoCharset() {
        // With auto the text is also cleaned the way removeExtraCharsFromDbString does it.
        assertEquals("DOE JOHN", DataUtils.cleanAndEncode("DOE^JOHN*", "auto"));
        assertEquals("Smith John", DataUtils.utf8Encode("Smith John", "UTF-8"));
        // An empty charset name returns the text unchanged.
        assertEquals("as is", DataUtils.utf8Encode("as is", ""));
    }

    @Test
    public void concurrentEncodingsKeepTheirOwnText() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<Future<Boolean>> results = new ArrayList<>();
        // Eight tasks each encode their own name 2000 times. A task returns false on the first
        // result that differs from its own text, which any mixing of text between concurrent calls
        // would cause.
        for (int t = 0; t < 8; t++) {
            String name = "PATIENT NUMBER " + t;
            results.add(threads.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    if (!name.equals(DataUtils.utf8Encode(name, "UTF-8"))) {
                        return false;
                    }
                }
                return true;
            }));
        }
        // get waits for each task and surfaces any exception it threw, so every result is checked
        // before the pool is shut down.
        for (Future<Boolean> result : results) {
            assertTrue(result.get());
        }
        threads.shutdown();
    }
}
