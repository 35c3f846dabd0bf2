package com.valsalia.io;

import java.io.InputStream;
import java.sql.SQLException;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public interface RandomFile {
	void close();
	void writeStream(int a0, InputStream a1);
	void write(long a0, byte[] a1, int a2, int a3);
	void write(int a0, byte[] a1, int a2, int a3);
	void writeByte(int a0, int a1);
	void writeAll(int a0, byte[] a1);
	boolean upgrade(int a0);
	int readFully(long a0, byte[] a1);
	int length();
	int readFully(int a0, byte[] a1);
	int readIntBE(int a0);
	void setLength(int a0);
	int read(long a0, byte[] a1, int a2, int a3);
	long writeAt(long a0, byte[] a1);
	void writeByte(long a0, int a1);
	void writeInt(long a0, int a1);
	void writeAll(long a0, byte[] a1);
	void seek(int a0);
	int readInt(int a0);
	int readByte(long a0);
	void read(int a0, byte[] a1, int a2, int a3);
	boolean isLocked(long a0, long a1, boolean a2);
	RangeLock lock(Object a0, long a1, long a2, boolean a3, int a4) throws SQLException;
	int getStorageType();
	void writeIntBE(int a0, Object a1);
	int readNext(Object a0, int a1, int a2);
	void writeTerminated(long a0, Object a1, byte a2);
	byte read(long a0);
	int readAt(int a0, byte[] a1);
	int readRange(int a0, byte[] a1, int a2, int a3);
}
