package com.caigen.json;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class JsonOptions {
	public static Object defaults() { throw new UnsupportedOperationException(); }
}
