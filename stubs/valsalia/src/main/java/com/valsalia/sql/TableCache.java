package com.valsalia.sql;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class TableCache {
	public TableCache(Object a0) { throw new UnsupportedOperationException(); }
}
