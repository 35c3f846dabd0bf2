/*
 * Reads are served from the byte array converted once in the constructor; every write method
 * throws SQLFeatureNotSupportedException, and free does nothing, so the bytes stay readable after
 * it.
 */
package com.valsalia.sql.common;

import com.caigen.global.ValueConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

/** Stand-in for the driver base's Blob over a value's bytes (ValueConverter.toBytes); it is read-only. */
public class ValueBlob implements Blob {

	private final byte[] bytes;

	public ValueBlob(Object value, String encoding) throws SQLException {
		this.bytes = ValueConverter.toBytes(value, encoding);
	}

	@Override
	public long length() {
		return bytes.length;
	}

	/** pos counts from 1. */
	@Override
	public byte[] getBytes(long pos, int length) {
		int from = (int) Math.min(pos - 1, bytes.length);
		return Arrays.copyOfRange(bytes, from, Math.min(from + length, bytes.length));
	}

	@Override
	public InputStream getBinaryStream() {
		return new ByteArrayInputStream(bytes);
	}

	@Override
	public InputStream getBinaryStream(long pos, long length) {
		return new ByteArrayInputStream(getBytes(pos, (int) length));
	}

	@Override
	public long position(byte[] pattern, long start) {
		for (int i = (int) start - 1; i >= 0 && i + pattern.length <= bytes.length; i++) {
			if (Arrays.equals(bytes, i, i + pattern.length, pattern, 0, pattern.length)) {
				return i + 1;
			}
		}
		return -1;
	}

	@Override
	public long position(Blob pattern, long start) throws SQLException {
		return position(pattern.getBytes(1, (int) pattern.length()), start);
	}

	@Override
	public int setBytes(long pos, byte[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override
	public int setBytes(long pos, byte[] b, int offset, int len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override
	public OutputStream setBinaryStream(long pos) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	@Override
	public void truncate(long len) throws SQLException { throw new SQLFeatureNotSupportedException(); }

	@Override
	public void free() {
	}
}
