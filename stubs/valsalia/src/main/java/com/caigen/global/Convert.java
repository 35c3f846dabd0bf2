package com.caigen.global;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class Convert {
	public static Object asString(Object a0, String a1) { throw new UnsupportedOperationException(); }
	public static Object toBlob(Object a0) { throw new UnsupportedOperationException(); }
	public static Object toInteger(Object a0) { throw new UnsupportedOperationException(); }
	public static double toDouble(Object a0) { throw new UnsupportedOperationException(); }
	public static int toInt(Object a0, String a1) { throw new UnsupportedOperationException(); }
	public static Object toLongObject(long a0) { throw new UnsupportedOperationException(); }
	public static long toRowId(long a0) { throw new UnsupportedOperationException(); }
	public static byte[] serialize(Serializable a0, int a1) { throw new UnsupportedOperationException(); }
	public static byte[] toBytes(Object a0, String a1) throws SQLException { throw new UnsupportedOperationException(); }
	public static java.sql.Date toTimestampValue(Object a0, String a1, Object a2) { throw new UnsupportedOperationException(); }
	public static Object toDateValue(Object a0, String a1, Object a2) { throw new UnsupportedOperationException(); }
	public static boolean toBoolean(Object a0, String a1) { throw new UnsupportedOperationException(); }
	public static long toCurrencyUnits(Object a0, String a1) { throw new UnsupportedOperationException(); }
	public static long toLongValue(Object a0, String a1, Object a2) { throw new UnsupportedOperationException(); }
	public static java.sql.Date toDate(Object a0) { throw new UnsupportedOperationException(); }
	public static Timestamp toTimestamp(Object a0) { throw new UnsupportedOperationException(); }
	public static Object toLong(Object a0) { throw new UnsupportedOperationException(); }
	public static java.math.BigDecimal toDecimal(Object a0, Object a1, String a2) { throw new UnsupportedOperationException(); }
	public static boolean valuesEqual(Object a0, Object a1, boolean a2, String a3) { throw new UnsupportedOperationException(); }
}
