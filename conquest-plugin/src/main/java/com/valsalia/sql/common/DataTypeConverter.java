/*
 * Static helpers that move JDBC values between Java objects and java.sql.Types codes. convertValue
 * dispatches on a type code to ValueConverter or to the local toBlob and toClob wrappers. Each to*
 * method returns null for null and passes through an object already of the target kind; otherwise
 * it builds a stream, reader, URL or LOB from the value's string or byte form and turns a
 * conversion failure into a cannot-convert error. The reverse direction maps a value to a type
 * code, and a type code to a class name, precision, display size or sign flag. getColumnClassName
 * chains getSqlType into getJavaClassName, and checkEvaluationPeriod compares the clock with two
 * fixed static timestamps.
 */
package com.valsalia.sql.common;

import com.caigen.data.TypedValue;
import com.caigen.global.ConversionErrors;
import com.caigen.global.FixedWidthValue;
import com.caigen.global.TimeUtil;
import com.caigen.global.ValueConverter;
import com.valsalia.xml.XmlAttribute;
import com.valsalia.xml.XmlDocument;
import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlNode;
import com.valsalia.xml.XmlNodeList;
import com.valsalia.xml.XmlText;

import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.Date;

public final class DataTypeConverter {

	/**
	 * Bounds of the window accepted by checkEvaluationPeriod, built with the deprecated Date(year
	 * - 1900, month, day) constructor and kept as epoch milliseconds; both ends are inclusive.
	 */
	private static final long evaluationStart = new java.util.Date(120, 1, 14).getTime();
	private static final long evaluationEnd = new java.util.Date(120, 3, 15).getTime();

	/**
	 * Converts obj to the Java form for the given type code, and encoding is used wherever text
	 * and bytes meet. Short and Byte results are boxed explicitly, and the BIT/BOOLEAN case yields
	 * the shared Boolean constants. Any code not listed, such as VARBINARY or LONGVARBINARY,
	 * returns obj unchanged, so an unknown type never raises an error here.
	 */
	public static Object convertValue(Object obj, int type, String encoding) throws SQLException {
		switch (type) {
			case Types.BIT:
			case Types.BOOLEAN:
				return ValueConverter.toBoolean(obj, encoding) ? Boolean.TRUE : Boolean.FALSE;
			case Types.DATE:
				return ValueConverter.toDate(obj, encoding, null);
			case Types.NUMERIC:
			case Types.DECIMAL:
				return ValueConverter.toBigDecimal(obj, encoding);
			case Types.INTEGER:
				return ValueConverter.toInteger(obj, encoding);
			case Types.SMALLINT:
			case 1116:
				return new Short(ValueConverter.toShort(obj, encoding));
			case Types.VARCHAR:
			case Types.CHAR:
				return ValueConverter.toStringValue(obj, encoding);
			case Types.LONGVARCHAR:
				return ValueConverter.toChars(obj, encoding);
			case Types.DOUBLE:
			case Types.FLOAT:
			case 1112:
				return ValueConverter.toDouble(obj, encoding, null);
			case Types.TIME:
				return ValueConverter.toTime(obj, encoding, null);
			case Types.TIMESTAMP:
				return ValueConverter.toTimestamp(obj, encoding, null);
			case Types.BIGINT:
				return ValueConverter.toLong(obj, encoding);
			case Types.TINYINT:
				return new Byte(ValueConverter.toByte(obj, encoding));
			case Types.BINARY:
				return ValueConverter.toBytes(obj, encoding);
			case Types.CLOB:
				return toClob(obj, encoding);
			case Types.BLOB:
				return toBlob(obj, encoding);
			case Types.REAL:
				return ValueConverter.toFloat(obj, encoding);
			default:
				return obj;
		}
	}

	/**
	 * Returns obj itself when it is already an InputStream; otherwise its string form is wrapped
	 * in a StringInputStream. An SQLException from the string conversion is replaced by a
	 * cannot-convert error that names the target.
	 */
	public final static InputStream toInputStream(Object obj, String encoding) throws SQLException {
		if (obj == null) {
			return null;
		}
		if (obj instanceof InputStream) {
			return (InputStream) obj;
		}
		try {
			StringInputStream fs;
			fs = new StringInputStream(ValueConverter.toStringValue(obj, encoding));
			return fs;
		} catch (SQLException e) {
			throw ConversionErrors.cannotConvert(obj, "an input stream");
		}
	}

	/**
	 * Unlike toInputStream, this picks the stream kind by source. String and StringBuffer go
	 * through their text into a TextInputStream. Every other non-stream object goes through
	 * ValueConverter.toBytes into a ByteInputStream.
	 */
	public final static InputStream toStream(Object obj, String encoding) throws SQLException {
		if (obj == null) {
			return null;
		}
		if (obj instanceof InputStream) {
			return (InputStream) obj;
		}
		try {
			InputStream stream;
			if ((obj instanceof String) || (obj instanceof StringBuffer)) {
				stream = new TextInputStream(ValueConverter.toStringValue(obj, encoding));
			} else {
				stream = new ByteInputStream(ValueConverter.toBytes(obj, encoding));
			}
			return stream;
		} catch (SQLException e) {
			throw ConversionErrors.cannotConvert(obj, "an input stream");
		}
	}

	/**
	 * A char[] is wrapped directly in a CharArrayReader and never goes through the encoding; other
	 * non-Reader values are read through their string form.
	 */
	public final static Reader toCharacterStream(Object obj, String encoding) throws SQLException {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Reader) {
			return (Reader) obj;
		}
		if (obj instanceof char[]) {
			return new CharArrayReader((char[]) obj);
		}
		try {
			return new StringReader(ValueConverter.toStringValue(obj, encoding));
		} catch (SQLException e) {
			throw ConversionErrors.cannotConvert(obj, "a characterStream");
		}
	}

	/**
	 * Only a MalformedURLException from the URL constructor is mapped to a cannot-convert error;
	 * an SQLException from the string conversion propagates unchanged.
	 */
	public final static URL toUrl(Object obj, String encoding) throws SQLException {
		if (obj == null) {
			return null;
		}
		if (obj instanceof URL) {
			return (URL) obj;
		}
		try {
			return new URL(ValueConverter.toStringValue(obj, encoding));
		} catch (MalformedURLException e) {
			throw ConversionErrors.cannotConvert(obj, "a java.net.URL object");
		}
	}

	/**
	 * 将对象强制转化为Blob对象，按下列情况处理
	 * 1、对象为null，返回null对象
	 * 2、对象为Blob对象，则返回对象本身
	 * 3、否则将对象包装为ValueBlob对象
	 *
	 * @param obj    待转换的对象
	 * @param encoding    字符串转换为字节数组的编码
	 * @return    转换后的Blob对象
	 * @throws SQLException    转换失败时抛出异常
	 */
	public final static Blob toBlob(Object obj, String encoding) throws SQLException {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Blob) {
			return (Blob) obj;
		}
		else {
			try {
				// The wrapper constructor can itself throw SQLException, and that exception is
				// replaced by the cannot-convert error below.
				return new ValueBlob(obj,encoding);
			} catch (SQLException e) {
				throw ConversionErrors.cannotConvert(obj, "a java.sql.Blob object");
			}
		}
	}

	/**
	 * 将对象强制转化为Clob对象，按下列情况处理
	 * 1、对象为null，返回null对象
	 * 2、对象为Clob对象，则返回对象本身
	 * 3、否则将对象包装为ValueClob对象
	 */
	public final static Clob toClob(Object obj, String encoding) throws SQLException {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Clob) {
			return (Clob) obj;
		}
		else {
			try {
				return new ValueClob(obj, encoding);
			} catch (SQLException e) {
				throw ConversionErrors.cannotConvert(obj, "a java.sql.Clob object");
			}
		}
	}

	/**
	 * 将对象强制转化为NClob对象，按下列情况处理
	 * 1、对象为null，返回null对象
	 * 2、对象为NClob对象，则返回对象本身
	 * 3、否则将对象包装为ValueClob对象
	 */
	public final static NClob toNClob(Object obj, String encoding) throws SQLException {
		if (obj == null) {
			return null;
		}
		if (obj instanceof NClob) {
			return (NClob) obj;
		}
		else {
			try {
				return new ValueClob(obj, encoding);
			} catch (SQLException e) {
				throw ConversionErrors.cannotConvert(obj, "a java.sql.Clob object");
			}
		}
	}

	/**
	 * Gives the same result as toCharacterStream, except that a char[] is not special-cased and
	 * goes through the string conversion instead.
	 */
	public final static Reader toReader(Object obj, String encoding) throws SQLException {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Reader) {
			return (Reader) obj;
		} else {
			try {
				return new StringReader(ValueConverter.toStringValue(obj, encoding));
			} catch (SQLException e) {
				throw ConversionErrors.cannotConvert(obj, "an input stream");
			}
		}
	}

	/**
	 * Returns true while the current time from TimeUtil.now lies between the two static bounds,
	 * inclusive. Outside the window it prints a notice and returns false. The notice goes to the
	 * DriverManager log stream, or to System.out when no log stream is set.
	 */
	public final static boolean checkEvaluationPeriod() {
		long now = TimeUtil.now();
		if (now >= evaluationStart && now <= evaluationEnd) {
			return true;
		}
		PrintStream out = DriverManager.getLogStream();
		if (out == null) {
			out = System.out;
		}
		out.println("Evaluation period over, please consider ordering a commercial version of this production!");
		return false;
	}
	
	/**
	 * Covers the integer, exact and approximate numeric codes plus 1112; BIT, BOOLEAN and the
	 * character types count as non-numeric.
	 */
	public static final boolean isNumericType(int type) {
		switch (type) {
		case Types.TINYINT :
		case Types.BIGINT :
		case Types.INTEGER :
		case Types.SMALLINT :
		case Types.DECIMAL :
		case Types.NUMERIC :
		case Types.DOUBLE :
		case Types.REAL :
		case Types.FLOAT :
		case 1112 :
			return true;
		default :
			return false;
		}
	}
	
	/**
	 * Column metadata wins when it is present and positive: CHAR and VARCHAR read the character
	 * length, and every other type reads the precision. Otherwise a fixed default per type
	 * applies, e.g. INTEGER gives 10 and BIGINT 19. DECIMAL and NUMERIC ask the column for its
	 * default precision and fall back to 16 only when col is null. Unlisted types give 0.
	 */
	public static int getPrecision(int sqlType, ColumnInfo col) {
		if (col!=null) {
			int ret;
			switch (sqlType) {
			case Types.CHAR :
			case Types.VARCHAR :
				ret = col.getCharLength();
				break;
			default :
				ret = col.getPrecision();
				break;
			}
			
			// A zero or negative value from the column is treated as unknown, so the fixed table
			// below applies.
			if (ret>0) {
				return ret;
			}
		}
		switch (sqlType) {
		case Types.BIGINT :
			return 19;
		case Types.INTEGER :
			return 10;
		case Types.SMALLINT :
			return 5;
		case Types.DECIMAL :
		case Types.NUMERIC :
			return col==null ? 16 : col.getDefaultPrecision();
		case Types.DOUBLE :
			return 16;
		case 1112 :
			return 16;
		case Types.REAL :
			return 8;
		case Types.FLOAT :
			return 16;
		case Types.CHAR :
		case Types.VARCHAR :
			return 16;
		default :
			return 0;
		}
	}

	/**
	 * The numeric cases return the column's scale when it is zero or more, and a per-type default
	 * otherwise: 10 for DECIMAL/NUMERIC, 16 for DOUBLE and FLOAT, 8 for REAL, 2 for 1112. For
	 * example, a DECIMAL column with scale 2 gives 2, and a null col gives 10. Character, integer
	 * and unlisted types return 0.
	 */
	public static int getDisplaySize(int sqlType, ColumnInfo col) {
		switch (sqlType) {
		case Types.CHAR :
		case Types.VARCHAR :
			return 0;
		case Types.INTEGER :
			return 0;
		case Types.SMALLINT :
			return 0;
		case Types.DECIMAL :
		case Types.NUMERIC :
			return (col!=null && col.getScale()>=0) ? col.getScale() : 10;
		case Types.DOUBLE :
			return (col!=null && col.getScale()>=0) ? col.getScale() : 16;
		case Types.REAL :
			return (col!=null && col.getScale()>=0) ? col.getScale() : 8;
		case Types.FLOAT :
			return (col!=null && col.getScale()>=0) ? col.getScale() : 16;
		case 1112 :
			return (col!=null && col.getScale()>=0) ? col.getScale() : 2;
		default :
			return 0;
		}
	}

	// false for the scalar types listed below, true for every other type
	public static final boolean isSigned(int sqlType) {
		switch(sqlType) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.VARBINARY:
		case Types.BINARY:
		case Types.NULL:
		case Types.CHAR:
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.VARCHAR:
		case Types.BOOLEAN:
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case 1112:
		case 1115:
		case 1116:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Maps a type code to the class name its values take, using plain strings for arrays
	 * ("byte[]", "char[]") and "null" for NULL. OTHER, DISTINCT, STRUCT, ARRAY and REF return
	 * null, and any unlisted code returns an empty string; getColumnClassName turns both into its
	 * fallback text.
	 */
	public static final String getJavaClassName(int sqlType) {
		switch (sqlType) {
			case Types.BIT:
			case Types.BOOLEAN:
				return Boolean.class.getName();
			case Types.TINYINT:
				return Byte.class.getName();
			case Types.BIGINT:
				return Long.class.getName();
			case Types.LONGVARBINARY:
			case 1113:
			case 1114:
			case 1117:
				return "byte[]";
			case Types.VARBINARY:
				return "byte[]";
			case Types.BINARY:
				return "byte[]";
			case Types.LONGVARCHAR:
				return "char[]";
			case Types.NULL:
				return "null";
			case Types.CHAR:
			case Types.VARCHAR:
				return String.class.getName();
			case Types.NUMERIC:
			case Types.DECIMAL:
				return BigDecimal.class.getName();
			case Types.INTEGER:
				return Integer.class.getName();
			case Types.SMALLINT:
			case 1116:
				return Short.class.getName();
			case Types.FLOAT:
			case Types.DOUBLE:
				return Double.class.getName();
			case Types.REAL:
				return Float.class.getName();
			case Types.DATE:
				return java.sql.Date.class.getName();
			case Types.TIME:
				return Time.class.getName();
			case Types.TIMESTAMP:
				return java.sql.Timestamp.class.getName();
			case Types.OTHER:
				return null;
			case 1112:
				return BigDecimal.class.getName();
			case 1115:
				return Character.class.getName();
			case 1118:
			case Types.JAVA_OBJECT:
				return Object.class.getName();
			case Types.DISTINCT:
				return null;
			case Types.STRUCT:
				return null;
			case Types.ARRAY:
				return null;
			case Types.BLOB:
				return "byte[]";
			case Types.CLOB:
				return String.class.getName();
			case Types.REF:
				return null;
			default:
				return "";
		}
	}

	/**
	 * A ColumnInfo reports its own class name. Any other value is classified through getSqlType,
	 * so a null val gives "null" and an unrecognised object, which maps to the negative sentinel
	 * type, gets the fallback text.
	 */
	public static final String getColumnClassName(Object val) {
		if (val instanceof ColumnInfo) {
			return ((ColumnInfo)val).getClassName();
		} else {
			String cls = getJavaClassName(getSqlType(val));
			return (cls==null || cls.length()==0)? "Unknown Column Class Name" : cls;
		}
	}

	/**
	 * A TypedValue carries a declared type, which takes precedence over the Java class of the
	 * wrapper.
	 */
	public static final int getSqlType(Object val) {
		if (val instanceof TypedValue) {
			return ((TypedValue)val).getSqlType();
		}
		return getValueSqlType(val);
	}

	/**
	 * Classifies a plain Java value by class, testing in a fixed order. java.sql.Date and Time are
	 * checked inside the generic Date branch, so any other Date subclass, e.g. Timestamp, maps to
	 * TIMESTAMP. Among Numbers, BigInteger joins BigDecimal as NUMERIC, Money maps to 1112, and
	 * any other Number falls back to DOUBLE. Unmatched values return a negative sentinel instead
	 * of throwing.
	 */
	public static final int getValueSqlType(Object val) {
		if (val == null) {
			return Types.NULL;
		}
		if (val instanceof String || val instanceof StringBuffer) {
			return Types.VARCHAR;
		}
		if (val instanceof char[]) {
			return Types.LONGVARCHAR;
		}
		if (val instanceof Boolean) {
			return Types.BIT;
		}
		if (val instanceof Date) {
			if (val instanceof java.sql.Date) {
				return Types.DATE;
			}
			if (val instanceof Time) {
				return Types.TIME;
			}
			return Types.TIMESTAMP;
		}
		if (val instanceof Number) {
			if (val instanceof Integer) {
				return Types.INTEGER;
			}
			if (val instanceof Long) {
				return Types.BIGINT;
			}
			if (val instanceof Double) {
				return Types.DOUBLE;
			}
			if (val instanceof Short) {
				return Types.SMALLINT;
			}
			if (val instanceof Byte) {
				return Types.TINYINT;
			}
			if (val instanceof BigDecimal || val instanceof BigInteger) {
				return Types.NUMERIC;
			}
			if (val instanceof Float) {
				return Types.FLOAT;
			}
			if (val instanceof Money) {
				return 1112;
			}
			return Types.DOUBLE;
		}
		if (val instanceof byte[]) {
			return Types.BINARY;
		}
		// Width decides between the two fixed-width codes: exactly 32 gives 1133, and any other
		// width gives 1132.
		if (val instanceof FixedWidthValue) {
			if (((FixedWidthValue)val).getWidth() == 32) {
				return 1133;
			}
			return 1132;
		}
		if (val instanceof Character) {
			return 1115;
		}
		if (val instanceof Blob) {
			return Types.BLOB;
		}
		if (val instanceof Clob) {
			return Types.CLOB;
		}
		// Matches every reference-type array, e.g. String[]. Primitive arrays other than byte[]
		// and char[] reach the sentinel at the end.
		if (val instanceof Object[]) {
			return Types.ARRAY;
		}
		if (val instanceof XmlDocument
			|| val instanceof XmlElement
			|| val instanceof XmlAttribute
			|| val instanceof XmlText
			|| val instanceof XmlNode
			|| val instanceof XmlNodeList) {
			return Types.SQLXML;
		}
		return -80298029;//Invalid column type
	}

}
