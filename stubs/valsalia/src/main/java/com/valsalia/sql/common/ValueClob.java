/*
 * Reads come from the text converted once in the constructor, with positions counted from 1; every
 * write method throws SQLFeatureNotSupportedException, and free does nothing, so reads still work
 * after it.
 */
package com.valsalia.sql.common;

import com.caigen.global.ValueConverter;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/** Stand-in for the driver base's Clob and NClob over a value's text (ValueConverter.toStringValue); it is read-only. */
public class ValueClob implements NClob {

	private final String text;

	public ValueClob(Object value, String encoding) throws SQLException {
		this.text = ValueConverter.toStringValue(value, encoding);
	}

	@Override
	public long length() {
		return text.length();
	}

	/** pos counts from 1. */
	@Override
	public String getSubString(long pos, int length) {
		int from = (int) Math.min(pos - 1, text.length());
		return text.substring(from, Math.min(from + length, text.length()));
	}

	@Override
	public Reader getCharacterStream() {
		return new StringReader(text);
	}

	@Override
	public Reader getCharacterStream(long pos, long length) {
		return new StringReader(getSubString(pos, (int) length));
	}

	@Override
	public InputStream getAsciiStream() {
		return new StringInputStream(text);
	}

	@Override
	public long position(String pattern, long start) {
		int i = text.indexOf(pattern, (int) start - 1);
		return i < 0 ? -1 : i + 1;
	}

	@Override
	public long position(Clob pattern, long start) throws SQLException {
		return position(pattern.getSubString(1, (int) pattern.length()), start);
	}

	@Override
	public int setString(long pos, String str) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override
	public int setString(long pos, String str, int offset, int len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override
	public OutputStream setAsciiStream(long pos) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override
	public Writer setCharacterStream(long pos) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override
	public void truncate(long len) throws SQLException { throw new SQLFeatureNotSupportedException(); }

	@Override
	public void free() {
	}
}
