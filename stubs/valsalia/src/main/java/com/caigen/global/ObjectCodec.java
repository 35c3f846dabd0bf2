package com.caigen.global;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class ObjectCodec {
	public void write(Object a0) { throw new UnsupportedOperationException(); }
	public byte[] getBuffer() { throw new UnsupportedOperationException(); }
	public int size() { throw new UnsupportedOperationException(); }
	public static int[] readNext(byte[] a0, int[] a1) { throw new UnsupportedOperationException(); }
	public byte[] toByteArray() { throw new UnsupportedOperationException(); }
	public static Object readObject(Object a0) { throw new UnsupportedOperationException(); }
}
