package com.valsalia.sql;

import com.valsalia.io.RandomFile;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class SimpleIndex {
	public static void build(boolean a0, RandomFile a1, boolean a2, Index a3, Object a4) { throw new UnsupportedOperationException(); }
}
