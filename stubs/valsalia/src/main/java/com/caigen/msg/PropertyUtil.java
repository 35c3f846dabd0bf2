package com.caigen.msg;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class PropertyUtil {
	public static boolean getBoolean(Object a0, String a1, boolean a2) { throw new UnsupportedOperationException(); }
}
