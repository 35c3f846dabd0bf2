package com.caigen.global;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class IntList {
	public IntList(int a0) { throw new UnsupportedOperationException(); }
	public void add(int a0) { throw new UnsupportedOperationException(); }
	public int size() { throw new UnsupportedOperationException(); }
	public int[] toArray() { throw new UnsupportedOperationException(); }
}
