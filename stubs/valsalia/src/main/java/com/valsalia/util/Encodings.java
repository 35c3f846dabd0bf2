package com.valsalia.util;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class Encodings {
	public static String decode(byte[] a0, int a1, int a2, String a3) { throw new UnsupportedOperationException(); }
	public static Object decodeRaw(byte[] a0, int a1, int a2, String a3) { throw new UnsupportedOperationException(); }
}
