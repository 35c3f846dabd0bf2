package com.valsalia.sql;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public interface BatchValue {
	Object expand(int a0, Object a1, String a2);
}
