package com.valsalia.sql;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class ResourceCloser {
	public static void close(BaseCursor a0, int a1) { throw new UnsupportedOperationException(); }
}
