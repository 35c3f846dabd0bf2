package com.caigen.global;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class NumberBytes {
	public static void writeInt(int a0, byte[] a1, int a2, int a3) { throw new UnsupportedOperationException(); }
	public static int readInt(byte[] a0, int a1, int a2) { throw new UnsupportedOperationException(); }
	public static void writeLong(long a0, byte[] a1, int a2, int a3) { throw new UnsupportedOperationException(); }
}
