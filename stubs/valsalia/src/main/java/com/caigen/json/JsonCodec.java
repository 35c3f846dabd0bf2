package com.caigen.json;

import com.caigen.global.JsonValue;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class JsonCodec {
	public static Object decode(Object a0, Object a1) { throw new UnsupportedOperationException(); }
	public static byte[] encode(JsonValue a0, Object a1) { throw new UnsupportedOperationException(); }
}
