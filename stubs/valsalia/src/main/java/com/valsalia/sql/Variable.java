package com.valsalia.sql;

import com.caigen.global.Identifier;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class Variable {
	public Variable(Identifier a0, int a1, Object a2) { throw new UnsupportedOperationException(); }
}
