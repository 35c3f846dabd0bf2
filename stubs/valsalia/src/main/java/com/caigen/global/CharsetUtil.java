package com.caigen.global;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class CharsetUtil {
	public static byte[] encode(String a0, String a1) { throw new UnsupportedOperationException(); }
	public static String replace(String a0, String a1, String a2) { throw new UnsupportedOperationException(); }
	public static String decode(Object a0, Object a1) { throw new UnsupportedOperationException(); }
}
