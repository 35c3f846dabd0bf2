package com.caigen.global;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public interface KeyList {
	void add(byte[] a0);
}
