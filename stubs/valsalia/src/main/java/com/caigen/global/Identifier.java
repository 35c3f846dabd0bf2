package com.caigen.global;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class Identifier {
	public Identifier(String a0) { throw new UnsupportedOperationException(); }
}
