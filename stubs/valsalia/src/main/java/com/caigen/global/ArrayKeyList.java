package com.caigen.global;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class ArrayKeyList implements KeyList {
	public void add(byte[] a0) { throw new UnsupportedOperationException(); }

}
