package com.caigen.global;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class ByteArrays {
	public static Object cutAt(byte[] a0, int a1, int a2, byte a3) { throw new UnsupportedOperationException(); }
	public static Object copy(byte[] a0, int a1, int a2) { throw new UnsupportedOperationException(); }
}
