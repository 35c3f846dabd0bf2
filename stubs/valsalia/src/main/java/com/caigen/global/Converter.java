package com.caigen.global;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class Converter {
	public static String toStringValue(Object a0, Object a1) { throw new UnsupportedOperationException(); }
	public static byte[] toBytes(Object a0, Object a1) { throw new UnsupportedOperationException(); }
	public static int toInt(Object a0, Object a1) { throw new UnsupportedOperationException(); }
}
