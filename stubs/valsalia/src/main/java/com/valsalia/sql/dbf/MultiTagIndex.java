package com.valsalia.sql.dbf;

import com.valsalia.io.RandomFile;
import com.valsalia.sql.Index;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class MultiTagIndex extends Index {
	public static void build(boolean a0, RandomFile a1, String a2, boolean a3, Index[] a4, short a5, boolean a6, Object a7) { throw new UnsupportedOperationException(); }
}
