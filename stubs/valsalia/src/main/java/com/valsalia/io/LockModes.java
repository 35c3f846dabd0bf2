package com.valsalia.io;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class LockModes {
	public static boolean isWritable(int a0) { throw new UnsupportedOperationException(); }
}
