package com.valsalia.sql.dbf;

import com.valsalia.sql.CursorSource;
import com.valsalia.io.Options;
import com.valsalia.parser.TableReference;
import com.valsalia.sql.SqlContext;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class CursorSourceFactory {
	public static CursorSource createCursorSource(SqlContext a0, Object a1, TableReference a2, int a3, Options a4) { throw new UnsupportedOperationException(); }
}
