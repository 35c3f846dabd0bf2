package com.valsalia.sql.dbf;

import com.valsalia.query.QueryNode;
import com.valsalia.sql.Column;
import com.valsalia.sql.Cursor;
import com.valsalia.sql.StatementContext;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class DbfCursor implements Cursor {
	public DbfCursor(StatementContext a0, QueryNode a1, int a2, Column a3, String a4) { throw new UnsupportedOperationException(); }
}
