package com.valsalia.io;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public interface RangeLock {
	Object getOwner();
	public static void release(RangeLock a0) { throw new UnsupportedOperationException(); }
}
