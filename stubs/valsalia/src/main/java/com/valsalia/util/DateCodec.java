/*
 * Each method throws UnsupportedOperationException and converts no date.
 */
package com.valsalia.util;

import java.util.Date;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class DateCodec {
	public static int getYear(Date a0) { throw new UnsupportedOperationException(); }
	public static byte getMonth(Date a0) { throw new UnsupportedOperationException(); }
	public static byte getDay(Date a0) { throw new UnsupportedOperationException(); }
	public static Object parse(Object a0, int a1) { throw new UnsupportedOperationException(); }
	public static byte[] encode(Object a0) { throw new UnsupportedOperationException(); }
}
