package com.valsalia.sql;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class RowIds {
	public static long toLong(Object a0) { throw new UnsupportedOperationException(); }
}
