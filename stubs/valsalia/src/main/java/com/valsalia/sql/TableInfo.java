package com.valsalia.sql;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public interface TableInfo {
	void setColumns(Column[] a0, String a1);
}
