package com.valsalia.sql.dbf;

import com.valsalia.io.Options;
import com.valsalia.io.RandomFile;
import com.valsalia.sql.Index;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class SingleIndex extends Index {
	public SingleIndex(RandomFile[] a0, int a1, byte a2, Object a3, byte a4, Options a5, Object a6) { throw new UnsupportedOperationException(); }
}
