package com.caigen.json.parse;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class JsonParser {
	public static Object parse(Object a0, boolean a1, boolean a2) { throw new UnsupportedOperationException(); }
}
