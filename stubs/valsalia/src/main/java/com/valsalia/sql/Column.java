package com.valsalia.sql;

import com.valsalia.sql.dbf.DbfColumn;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public interface Column {
	boolean isMemo();
	Column getBase();
	int getKind();
	int getLength();
	int getSqlType();
	boolean isVirtual();
	int getIndex();
	String getName();
	public static int indexOf(Column[] a0, DbfColumn a1) { throw new UnsupportedOperationException(); }
}
