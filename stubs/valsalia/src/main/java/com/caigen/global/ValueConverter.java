package com.caigen.global;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Stand-in for the driver base's value conversions, as the JDBC getters need them. Text is read
 * with the given encoding (the platform's when null); null converts to null, or to false and 0
 * for the primitive results. What can't be converted gives ConversionErrors.cannotConvert.
 */
public final class ValueConverter {

	private ValueConverter() {
	}

	public static boolean toBoolean(Object obj, String encoding) throws SQLException {
		if (obj == null || obj instanceof Boolean) {
			return Boolean.TRUE.equals(obj);
		}
		if (obj instanceof Number) {
			return ((Number) obj).doubleValue() != 0;
		}
		String s = toStringValue(obj, encoding).trim();
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equalsIgnoreCase("y") || s.equals("1")) {
			return true;
		}
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("f") || s.equalsIgnoreCase("n") || s.equals("0") || s.isEmpty()) {
			return false;
		}
		throw ConversionErrors.cannotConvert(obj, "a boolean");
	}

	public static java.sql.Date toDate(Object obj, String encoding, Object calendar) throws SQLException {
		Timestamp t = toTimestamp(obj, encoding, calendar);
		return t == null ? null : new java.sql.Date(t.getTime());
	}

	public static Time toTime(Object obj, String encoding, Object calendar) throws SQLException {
		if (obj instanceof String && ((String) obj).trim().length() == 8) {
			try {
				return Time.valueOf(((String) obj).trim());
			} catch (IllegalArgumentException e) {
				throw ConversionErrors.cannotConvert(obj, "a java.sql.Time");
			}
		}
		Timestamp t = toTimestamp(obj, encoding, calendar);
		return t == null ? null : new Time(t.getTime());
	}

	/** Text is read as yyyy-mm-dd, with an optional hh:mm:ss[.f...] after it. */
	public static Timestamp toTimestamp(Object obj, String encoding, Object calendar) throws SQLException {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Date) {
			return new Timestamp(((Date) obj).getTime());
		}
		String s = toStringValue(obj, encoding).trim();
		try {
			return s.length() == 10 ? new Timestamp(java.sql.Date.valueOf(s).getTime()) : Timestamp.valueOf(s);
		} catch (IllegalArgumentException e) {
			throw ConversionErrors.cannotConvert(obj, "a java.sql.Timestamp");
		}
	}

	public static BigDecimal toBigDecimal(Object obj, String encoding) throws SQLException {
		if (obj == null || obj instanceof BigDecimal) {
			return (BigDecimal) obj;
		}
		if (obj instanceof Boolean) {
			return ((Boolean) obj) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(obj instanceof Number ? obj.toString() : toStringValue(obj, encoding).trim());
		} catch (NumberFormatException e) {
			throw ConversionErrors.cannotConvert(obj, "a number");
		}
	}

	/** Whole-number results drop the fraction; a value out of the type's range is an error. */
	private static long toWhole(Object obj, String encoding, long min, long max, String target) throws SQLException {
		BigDecimal d = toBigDecimal(obj, encoding);
		if (d == null) {
			return 0;
		}
		d = d.setScale(0, RoundingMode.DOWN);
		if (d.compareTo(BigDecimal.valueOf(min)) < 0 || d.compareTo(BigDecimal.valueOf(max)) > 0) {
			throw ConversionErrors.cannotConvert(obj, target);
		}
		return d.longValue();
	}

	public static Long toLong(Object obj, String encoding) throws SQLException {
		return obj == null ? null : toWhole(obj, encoding, Long.MIN_VALUE, Long.MAX_VALUE, "a long");
	}

	public static Integer toInteger(Object obj, String encoding) throws SQLException {
		return obj == null ? null : (int) toWhole(obj, encoding, Integer.MIN_VALUE, Integer.MAX_VALUE, "an int");
	}

	public static short toShort(Object obj, String encoding) throws SQLException {
		return (short) toWhole(obj, encoding, Short.MIN_VALUE, Short.MAX_VALUE, "a short");
	}

	public static byte toByte(Object obj, String encoding) throws SQLException {
		return (byte) toWhole(obj, encoding, Byte.MIN_VALUE, Byte.MAX_VALUE, "a byte");
	}

	public static Double toDouble(Object obj, String encoding, Object calendar) throws SQLException {
		BigDecimal d = toBigDecimal(obj, encoding);
		return d == null ? null : d.doubleValue();
	}

	public static Float toFloat(Object obj, String encoding) throws SQLException {
		BigDecimal d = toBigDecimal(obj, encoding);
		return d == null ? null : d.floatValue();
	}

	public static String toStringValue(Object obj, String encoding) throws SQLException {
		if (obj == null || obj instanceof String) {
			return (String) obj;
		}
		if (obj instanceof char[]) {
			return new String((char[]) obj);
		}
		if (obj instanceof Clob) {
			Clob c = (Clob) obj;
			return c.getSubString(1, (int) c.length());
		}
		if (obj instanceof byte[] || obj instanceof Blob || obj instanceof InputStream) {
			try {
				return encoding == null ? new String(toBytes(obj, encoding), Charset.defaultCharset())
						: new String(toBytes(obj, encoding), encoding);
			} catch (UnsupportedEncodingException e) {
				throw ConversionErrors.cannotConvert(obj, "a string in " + encoding);
			}
		}
		return obj.toString();
	}

	public static char[] toChars(Object obj, String encoding) throws SQLException {
		String s = toStringValue(obj, encoding);
		return s == null ? null : s.toCharArray();
	}

	/** Bytes, a Blob and a stream give their bytes; any other value gives its text in the encoding. */
	public static byte[] toBytes(Object obj, String encoding) throws SQLException {
		if (obj == null || obj instanceof byte[]) {
			return (byte[]) obj;
		}
		if (obj instanceof Blob) {
			Blob b = (Blob) obj;
			return b.getBytes(1, (int) b.length());
		}
		try {
			if (obj instanceof InputStream) {
				return ((InputStream) obj).readAllBytes();
			}
			String s = toStringValue(obj, encoding);
			return encoding == null ? s.getBytes(Charset.defaultCharset()) : s.getBytes(encoding);
		} catch (IOException e) {
			throw ConversionErrors.cannotConvert(obj, "bytes");
		}
	}
}
