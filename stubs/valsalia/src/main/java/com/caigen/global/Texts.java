package com.caigen.global;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class Texts {
	public static String decode(Object a0, Object a1) { throw new UnsupportedOperationException(); }
}
