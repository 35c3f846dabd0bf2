package com.valsalia.sql;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class Cursors {
	public static void release(DataCursor a0, int a1) { throw new UnsupportedOperationException(); }
}
