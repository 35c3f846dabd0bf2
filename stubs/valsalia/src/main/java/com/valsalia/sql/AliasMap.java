package com.valsalia.sql;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class AliasMap {
	public int size() { throw new UnsupportedOperationException(); }
	public Object get(int a0) { throw new UnsupportedOperationException(); }
	public void clear() { throw new UnsupportedOperationException(); }
	public void put(String a0, int a1) { throw new UnsupportedOperationException(); }
	public int indexOf(String a0) { throw new UnsupportedOperationException(); }
}
