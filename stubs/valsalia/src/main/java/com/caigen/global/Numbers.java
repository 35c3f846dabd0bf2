package com.caigen.global;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class Numbers {
	public static Object integerOf(int a0) { throw new UnsupportedOperationException(); }
	public static Object numberOf(Object a0) { throw new UnsupportedOperationException(); }
}
