package com.caigen.global;

import com.valsalia.sql.Column;
import com.valsalia.sql.dbf.DbfColumn;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class Bytes {
	public static String trimAt(byte[] a0, int a1, int a2, byte a3) { throw new UnsupportedOperationException(); }
	public static void copy(byte[] a0, int a1, byte[] a2, int a3, int a4) { throw new UnsupportedOperationException(); }
	public static void clear(byte[] a0, int a1, int a2) { throw new UnsupportedOperationException(); }
	public static void clearAll(byte[] a0) { throw new UnsupportedOperationException(); }
	public static byte[] subArray(byte[] a0, int a1, int a2) { throw new UnsupportedOperationException(); }
	public static Object trimTrailing(byte[] a0, byte a1) { throw new UnsupportedOperationException(); }
	public static int indexOfByte(byte[] a0, int a1, int a2, byte a3) { throw new UnsupportedOperationException(); }
	public static Object[] copyOf(Object[] a0, int a1, int a2, int a3) { throw new UnsupportedOperationException(); }
	public static Column[] removeAt(Column[] a0, int a1) { throw new UnsupportedOperationException(); }
	public static Object[] removeAt(Object[] a0, int a1) { throw new UnsupportedOperationException(); }
	public static int toInt(byte[] a0, int a1, int a2) { throw new UnsupportedOperationException(); }
	public static long toLong(byte[] a0, int a1, int a2) { throw new UnsupportedOperationException(); }
	public static Column[] append(Column[] a0, DbfColumn a1) { throw new UnsupportedOperationException(); }
	public static int indexOf(Column[] a0, DbfColumn a1) { throw new UnsupportedOperationException(); }
	public static int indexOf(DbfColumn[] a0, Column a1) { throw new UnsupportedOperationException(); }
	public static void copyInto(byte[] a0, byte[] a1, int a2) { throw new UnsupportedOperationException(); }
}
