package com.caigen.global;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class ByteCodec {
	public static short toUnsigned(byte a0) { throw new UnsupportedOperationException(); }
	public static int readInt(byte[] a0, int a1, int a2) { throw new UnsupportedOperationException(); }
	public static void putInt(int a0, byte[] a1, int a2, int a3) { throw new UnsupportedOperationException(); }
	public static void putShort(short a0, byte[] a1, int a2) { throw new UnsupportedOperationException(); }
	public static void writeInt(int a0, byte[] a1, int a2, int a3) { throw new UnsupportedOperationException(); }
	public static int readIntBE(byte[] a0, int a1, int a2) { throw new UnsupportedOperationException(); }
	public static byte[] intToBytes(int a0) { throw new UnsupportedOperationException(); }
	public static long readLongBE(byte[] a0, int a1, int a2) { throw new UnsupportedOperationException(); }
	public static byte[] longToBytes(long a0) { throw new UnsupportedOperationException(); }
	public static byte[] intToBytesLE(int a0) { throw new UnsupportedOperationException(); }
	public static Object readLong(byte[] a0, int a1, int a2) { throw new UnsupportedOperationException(); }
	public static void putLong(long a0, byte[] a1, int a2, short a3) { throw new UnsupportedOperationException(); }
	public static void writeLong(long a0, byte[] a1, int a2, int a3) { throw new UnsupportedOperationException(); }
}
