package com.valsalia.util;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class TextCodec {
	public static Object decode(byte[] a0, int a1, int a2, byte a3, int a4) { throw new UnsupportedOperationException(); }
	public static byte[] format(Object a0, Object a1, boolean a2) { throw new UnsupportedOperationException(); }
	public static boolean isFilledWith(byte[] a0, int a1, int a2, byte a3) { throw new UnsupportedOperationException(); }
}
