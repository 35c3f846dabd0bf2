package com.valsalia.sql;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class RecordBuffer {
	public RecordBuffer(int a0, int a1, int a2) { throw new UnsupportedOperationException(); }
	public int count;
	public Row[] rows;
	public boolean skipLockCheck;
	public long[] recnos;
	public byte[] getBytes(int a0) { throw new UnsupportedOperationException(); }
}
