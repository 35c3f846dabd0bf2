package com.valsalia.sql.dbf;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class Collations {
	public static Object forName(Object a0) { throw new UnsupportedOperationException(); }
}
