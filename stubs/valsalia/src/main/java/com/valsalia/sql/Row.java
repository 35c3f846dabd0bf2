package com.valsalia.sql;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class Row {
	public Row(int a0) { throw new UnsupportedOperationException(); }
	public byte[] getBytes() { throw new UnsupportedOperationException(); }
	public void copyFrom(Row a0) { throw new UnsupportedOperationException(); }
	public void reset(byte[] a0) { throw new UnsupportedOperationException(); }
}
