package com.valsalia.sql.dbf;

import com.caigen.global.ObjectList;
import com.valsalia.io.Options;
import com.valsalia.sql.BaseTable;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class IndexFileCollector {
	public static void collect(ObjectList a0, BaseTable a1, int a2, Options a3, boolean a4) { throw new UnsupportedOperationException(); }
}
