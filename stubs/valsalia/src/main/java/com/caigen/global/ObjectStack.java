package com.caigen.global;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class ObjectStack {
	public void push(Object[] a0) { throw new UnsupportedOperationException(); }
	public int size() { throw new UnsupportedOperationException(); }
	public Object[] get(int a0) { throw new UnsupportedOperationException(); }
	public void pop() { throw new UnsupportedOperationException(); }
}
