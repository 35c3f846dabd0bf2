/*
 * Provides stateless static helpers for the plugin: null-tolerant string checks, conversion of
 * integer DICOM tags to eight-digit lowercase hex keys, parsing of "from-to" date ranges, and
 * deadline computation for polling loops.
 */
package com.ellerel.pacs.gateway.plugin.qr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final public class CommonUtil {

    private CommonUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * A null or empty list gives a new empty list. For example, the tag 0x00100010 becomes
     * "00100010".
     */
    public static List<String> fieldsToHex(List<Integer> fields) {
        if (fields == null || fields.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>(fields.size());
        for (Integer item : fields) {
            result.add(getFormedTag(item));
        }
        return result;
    }

    /**
     * Distinct integer keys give distinct hex strings, so no entries are merged; a null or empty
     * map gives a new empty map.
     */
    public static Map<String, Object> filtersToHex(Map<Integer, Object> filters) {
        if (filters == null || filters.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, Object> result = new HashMap<>(filters.size());
        for (Map.Entry<Integer, Object> item : filters.entrySet()) {
            result.put(getFormedTag(item.getKey()), item.getValue());
        }
        return result;
    }

    public static String getString(Object value) {
        if (value == null) {
            return "";
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * When currentDate is null or empty, the defaults are joined as "start-end", or null is
     * returned if both defaults are empty. Otherwise the input is split on "-" and only the first
     * two parts are kept: "a-b" gives "a-b", "a" gives "a-", "-b" gives "-b", and "a-b-c" gives
     * "a-b".
     */
    public static String getFormattedDate(String currentDate, String defaultStartDate, String defaultEndDate) {
        currentDate = getString(currentDate);
        String dateFrom = getString(defaultStartDate);
        String dateTo = getString(defaultEndDate);
        if (currentDate.isEmpty()) {
            if (dateFrom.isEmpty() && dateTo.isEmpty()) {
                return null;
            } else {
                return dateFrom + "-" + dateTo;
            }
        }
        // Read date range
        dateFrom = "";
        dateTo = "";
        String[] dates = currentDate.split("-");
        if (dates.length > 0 && !dates[0].isEmpty()) {
            dateFrom = dates[0];
        }
        if (dates.length > 1 && !dates[1].isEmpty()) {
            dateTo = dates[1];
        }
        return dateFrom + "-" + dateTo;
    }

    /**
     * Zero-padded to eight hex digits, so 0x0020000D becomes "0020000d". A non-integer argument
     * makes String.format throw.
     */
    public static String getFormedTag(Object value) {
        return String.format("%08x", value);
    }

    /**
     * A timeout of zero or less means a wait of Integer.MAX_VALUE milliseconds, about 24.8 days.
     * Otherwise the deadline is now plus the timeout, for example now + 10000.
     */
    public static long getEndTime(long timeout) {
        if (timeout <= 0) {
            timeout = Integer.MAX_VALUE;
        }
        return System.currentTimeMillis() + timeout;
    }

}
