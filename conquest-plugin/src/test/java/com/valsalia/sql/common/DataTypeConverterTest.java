/*
 * Pins down how DataTypeConverter turns values into the Java class for a java.sql.Types code, and
 * refuses the ones that do not fit with SQL state 22018. The tests also cover the stream, reader
 * and LOB helpers, which hand back values already of the wanted kind and wrap the rest, and the
 * lookups of precision, display size, class name and SQL type. The two text helpers read the
 * converted streams back so the content can be compared.
 */
package com.valsalia.sql.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caigen.data.TypedValue;
import com.caigen.global.FixedWidthValue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.junit.Test;

/** The driver's JDBC value conversions and type lookups. */
public class DataTypeConverterTest {

    /**
     * Decodes as UTF-8, so any byte not valid there shows up as a replacement character.
     */
    private static String text(InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Reads only the first line, which is enough for the one-line values used here.
     */
    private static String text(Reader in) throws Exception {
        return new BufferedReader(in).readLine();
    }

    /**
     * The AssertionError from fail is not an SQLException, so a value that does convert fails the
     * test instead of passing.
     */
    private static void assertRefused(Object value, int type, String encoding) {
        try {
            DataTypeConverter.convertValue(value, type, encoding);
            fail("converted " + value);
        } catch (SQLException e) {
            assertEquals("22018", e.getSQLState());
        }
    }

    @Test
    public void convertValueGivesEachTypesClass() throws Exception {
        // "T" reads as true and the number 0 as false.
        assertEquals(Boolean.TRUE, DataTypeConverter.convertValue("T", Types.BIT, null));
        assertEquals(Boolean.FALSE, DataTypeConverter.convertValue(0, Types.BOOLEAN, null));
        assertEquals(java.sql.Date.valueOf("2020-02-14"), DataTypeConverter.convertValue("2020-02-14", Types.DATE, null));
        // Surrounding spaces are trimmed and the scale is kept; BigDecimal.equals compares scale,
        // so "12.5" would not be equal.
        assertEquals(new BigDecimal("12.50"), DataTypeConverter.convertValue(" 12.50 ", Types.DECIMAL, null));
        // 42.9 becomes 42, so the fraction is dropped, not rounded up.
        assertEquals(42, DataTypeConverter.convertValue(new BigDecimal("42.9"), Types.INTEGER, null));
        assertEquals((short) 7, DataTypeConverter.convertValue("7", Types.SMALLINT, null));
        assertEquals((byte) -3, DataTypeConverter.convertValue(-3L, Types.TINYINT, null));
        assertEquals(9000000000L, DataTypeConverter.convertValue("9000000000", Types.BIGINT, null));
        assertEquals("42", DataTypeConverter.convertValue(42, Types.VARCHAR, null));
        // The bytes are decoded with the given encoding, so "ü" survives the round trip.
        assertEquals("Müller", DataTypeConverter.convertValue("Müller".getBytes("Cp850"), Types.CHAR, "Cp850"));
        // LONGVARCHAR yields a char array, not a String.
        assertArrayEquals("memo".toCharArray(), (char[]) DataTypeConverter.convertValue("memo", Types.LONGVARCHAR, null));
        assertEquals(1.5, DataTypeConverter.convertValue("1.5", Types.DOUBLE, null));
        assertEquals(2.5f, DataTypeConverter.convertValue(2.5, Types.REAL, null));
        assertEquals(Time.valueOf("10:11:12"), DataTypeConverter.convertValue("10:11:12", Types.TIME, null));
        assertEquals(Timestamp.valueOf("2020-02-14 10:11:12"), DataTypeConverter.convertValue("2020-02-14 10:11:12", Types.TIMESTAMP, null));
        // The string is encoded with the named charset, where "é" is a single byte.
        assertArrayEquals("é".getBytes(StandardCharsets.ISO_8859_1), (byte[]) DataTypeConverter.convertValue("é", Types.BINARY, "ISO-8859-1"));
        // Clob positions start at 1, so (1, 4) is the whole "memo".
        assertEquals("memo", ((Clob) DataTypeConverter.convertValue("memo", Types.CLOB, null)).getSubString(1, 4));
        assertEquals(3, ((Blob) DataTypeConverter.convertValue(new byte[3], Types.BLOB, null)).length());
        Object raw = new Object();
        // A value with no conversion for this type comes back as the very same object.
        assertSame(raw, DataTypeConverter.convertValue(raw, Types.VARBINARY, null));
    }

    @Test
    public void valuesThatDoNotConvertAreRefused() throws Exception {
        assertRefused("abc", Types.INTEGER, null);
        // 300 is outside the byte range of -128 to 127, so it is refused rather than wrapped.
        assertRefused(300, Types.TINYINT, null);
        assertRefused("maybe", Types.BIT, null);
        // A day-first date with dots is not accepted for DATE.
        assertRefused("14.02.2020", Types.DATE, null);
        assertRefused("x", Types.BINARY, "no-such-charset");
        try {
            DataTypeConverter.toBlob("x", "no-such-charset");
            fail("blob");
        } catch (SQLException e) {
            // Refusal messages follow "Can't convert <value> to a <class> object.".
            assertEquals("Can't convert x to a java.sql.Blob object.", e.getMessage());
        }
        try {
            DataTypeConverter.toUrl("no url", null);
            fail("url");
        } catch (SQLException e) {
            assertEquals("Can't convert no url to a java.net.URL object.", e.getMessage());
        }
    }

    @Test
    public void streamsAndReaders() throws Exception {
        assertNull(DataTypeConverter.toInputStream(null, null));
        InputStream in = new ByteArrayInputStream(new byte[1]);
        assertSame(in, DataTypeConverter.toInputStream(in, null));
        assertSame(in, DataTypeConverter.toStream(in, null));
        // toInputStream turns "é" into '?', while toStream keeps it as bytes that decode back to
        // "é".
        assertEquals("12?", text(DataTypeConverter.toInputStream("12é", null)));
        assertEquals("12é", text(DataTypeConverter.toStream("12é", null)));
        assertArrayEquals("é".getBytes("Cp850"), DataTypeConverter.toStream("é".toCharArray(), "Cp850").readAllBytes());
        // Reading a char array needs no charset, so the unknown name is never used and nothing is
        // thrown.
        assertEquals("abc", text(DataTypeConverter.toCharacterStream("abc".toCharArray(), "no-such-charset")));
        assertEquals("42", text(DataTypeConverter.toCharacterStream(42, null)));
        Reader reader = new StringReader("r");
        assertSame(reader, DataTypeConverter.toReader(reader, null));
        assertEquals("7", text(DataTypeConverter.toReader(7L, null)));
        assertEquals("http://localhost/a", DataTypeConverter.toUrl("http://localhost/a", null).toString());
    }

    @Test
    public void lobsWrapValuesAndKeepLobs() throws Exception {
        Blob blob = DataTypeConverter.toBlob("abc", "US-ASCII");
        // getBytes starts at position 2 and asks for 5 bytes, but only "bc" remains after it.
        assertArrayEquals("bc".getBytes(StandardCharsets.US_ASCII), blob.getBytes(2, 5));
        assertSame(blob, DataTypeConverter.toBlob(blob, null));
        Clob clob = DataTypeConverter.toClob(12.5, null);
        assertEquals("12.5", clob.getSubString(1, 10));
        NClob nclob = DataTypeConverter.toNClob("text", null);
        // An NClob is already a Clob, so toClob returns it unchanged.
        assertSame(nclob, DataTypeConverter.toClob(nclob, null));
        // Positions are 1-based: "xt" starts at the third character of "text".
        assertEquals(3, nclob.position("xt", 1));
        assertNull(DataTypeConverter.toNClob(null, null));
    }

    @Test
    public void typeLookups() {
        // A code outside java.sql.Types counts as numeric here, while BIT does not.
        assertTrue(DataTypeConverter.isNumericType(1112));
        assertFalse(DataTypeConverter.isNumericType(Types.BIT));
        ColumnInfo col = new ColumnInfo(null, 0, "price", Types.DECIMAL, 0, 20, 2, 12, "java.math.BigDecimal");
        assertEquals(20, DataTypeConverter.getPrecision(Types.VARCHAR, col));
        assertEquals(12, DataTypeConverter.getPrecision(Types.DECIMAL, col));
        // Without column info, DECIMAL falls back to a precision of 16 and, below, a display size
        // of 10.
        assertEquals(16, DataTypeConverter.getPrecision(Types.DECIMAL, null));
        assertEquals(2, DataTypeConverter.getDisplaySize(Types.DECIMAL, col));
        assertEquals(10, DataTypeConverter.getDisplaySize(Types.DECIMAL, null));
        assertFalse(DataTypeConverter.isSigned(Types.INTEGER));
        assertTrue(DataTypeConverter.isSigned(Types.OTHER));
        assertEquals("java.math.BigDecimal", DataTypeConverter.getColumnClassName(col));
        assertEquals("java.lang.Short", DataTypeConverter.getColumnClassName((short) 1));
        // Arrays and plain objects both get the fallback name.
        assertEquals("Unknown Column Class Name", DataTypeConverter.getColumnClassName(new Object[0]));
        assertEquals("Unknown Column Class Name", DataTypeConverter.getColumnClassName(new Object()));
    }

    @Test
    public void sqlTypeOfAValue() {
        // A TypedValue reports its own type, so the lambda's code is returned as is.
        assertEquals(Types.CLOB, DataTypeConverter.getSqlType((TypedValue) () -> Types.CLOB));
        assertEquals(Types.NULL, DataTypeConverter.getSqlType(null));
        assertEquals(Types.DATE, DataTypeConverter.getSqlType(new java.sql.Date(0)));
        assertEquals(Types.TIME, DataTypeConverter.getSqlType(new Time(0)));
        // The java.sql subclasses map to DATE and TIME, while a plain java.util.Date maps to
        // TIMESTAMP.
        assertEquals(Types.TIMESTAMP, DataTypeConverter.getSqlType(new Date(0)));
        assertEquals(1112, DataTypeConverter.getSqlType(new Money(125000)));
        assertEquals(Types.NUMERIC, DataTypeConverter.getSqlType(BigDecimal.ONE));
        // A FixedWidthValue is mapped by its width, so 32 and 16 give different codes.
        assertEquals(1133, DataTypeConverter.getSqlType((FixedWidthValue) () -> 32));
        assertEquals(1132, DataTypeConverter.getSqlType((FixedWidthValue) () -> 16));
        assertEquals(Types.ARRAY, DataTypeConverter.getSqlType(new String[0]));
        // An object of no known kind gets this fixed negative code rather than an exception.
        assertEquals(-80298029, DataTypeConverter.getSqlType(new Object()));
    }
}
