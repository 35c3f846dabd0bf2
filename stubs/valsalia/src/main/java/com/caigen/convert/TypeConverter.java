package com.caigen.convert;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class TypeConverter {
	public static Object convert(Object a0, Object a1, int a2, Object a3) { throw new UnsupportedOperationException(); }
}
