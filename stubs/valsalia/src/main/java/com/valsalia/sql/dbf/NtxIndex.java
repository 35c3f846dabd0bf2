package com.valsalia.sql.dbf;

import com.valsalia.io.Options;
import com.valsalia.io.RandomFile;
import com.valsalia.sql.Index;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class NtxIndex extends Index {
	public NtxIndex(RandomFile[] a0, int a1, Options a2, Object a3, Object a4) { throw new UnsupportedOperationException(); }
	public static void build(RandomFile a0, boolean a1, Index a2, Object a3) { throw new UnsupportedOperationException(); }
}
