package com.caigen.global;

import java.util.Date;

/** Stand-in for the driver base's time helpers: now is the system clock, the rest is declared only, behind the DBF driver's evaluation check. */
public final class TimeUtil {

	private TimeUtil() {
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	public static Object fromUtc(long millis) { throw new UnsupportedOperationException(); }
	public static long toMillis(Date date) { throw new UnsupportedOperationException(); }
}
