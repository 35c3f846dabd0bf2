package com.caigen.global;

import com.valsalia.sql.IndexNode;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class ByteUtil {
	public static Object copyUntil(byte[] a0, int a1, int a2, byte a3) { throw new UnsupportedOperationException(); }
	public static void copyPrefix(byte[] a0, byte[] a1, int a2, int a3) { throw new UnsupportedOperationException(); }
	public static void copyInto(byte[] a0, byte[] a1, int a2) { throw new UnsupportedOperationException(); }
	public static int findDescending(byte[] a0, int a1, int a2, IndexNode a3, byte[] a4) { throw new UnsupportedOperationException(); }
	public static int findAscending(byte[] a0, int a1, int a2, IndexNode a3, byte[] a4) { throw new UnsupportedOperationException(); }
	public static byte[] slice(byte[] a0, int a1, int a2) { throw new UnsupportedOperationException(); }
	public static void copy(byte[] a0, int a1, byte[] a2, int a3, int a4) { throw new UnsupportedOperationException(); }
	public static void clear(byte[] a0, int a1, int a2) { throw new UnsupportedOperationException(); }
	public static int uniqueInsertPosDescending(byte[] a0, int a1, int a2, IndexNode a3, byte[] a4) { throw new UnsupportedOperationException(); }
	public static int uniqueInsertPosAscending(byte[] a0, int a1, int a2, IndexNode a3, byte[] a4) { throw new UnsupportedOperationException(); }
	public static int insertPosDescending(byte[] a0, int a1, int a2, IndexNode a3, byte[] a4) { throw new UnsupportedOperationException(); }
	public static int insertPosAscending(byte[] a0, int a1, int a2, IndexNode a3, byte[] a4) { throw new UnsupportedOperationException(); }
}
