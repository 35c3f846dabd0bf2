package com.caigen.global;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class StringUtil {
	public static String replace(String a0, String a1, String a2) { throw new UnsupportedOperationException(); }
}
