/*
 * Both builders here only throw UnsupportedOperationException.
 */
package com.valsalia.sql;

import com.valsalia.io.Options;
import com.valsalia.io.RandomFile;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class CompactIndex {
	public static void build(boolean a0, long a1, RandomFile a2, long a3, boolean a4, Index a5, boolean a6, int a7, Object a8) { throw new UnsupportedOperationException(); }
	public static void buildCompound(boolean a0, RandomFile a1, boolean a2, Index[] a3, Options a4, Object a5) { throw new UnsupportedOperationException(); }
}
