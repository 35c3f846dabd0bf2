package com.valsalia.sql;

import com.valsalia.io.Options;
import com.valsalia.io.RandomFile;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class IndexFactory {
	public static Index[] create(RandomFile[] a0, int a1, short a2, Options a3, Object a4) { throw new UnsupportedOperationException(); }
}
