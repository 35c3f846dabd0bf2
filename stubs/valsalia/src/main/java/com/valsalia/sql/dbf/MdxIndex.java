package com.valsalia.sql.dbf;

import com.valsalia.io.Options;
import com.valsalia.io.RandomFile;
import com.valsalia.sql.Index;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class MdxIndex {
	public static Index[] createIndexes(RandomFile[] a0, int a1, Options a2, Object a3, short a4) { throw new UnsupportedOperationException(); }
}
