package com.valsalia.datetime;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class DateConverter {
	public static Object toDate(long a0) { throw new UnsupportedOperationException(); }
}
