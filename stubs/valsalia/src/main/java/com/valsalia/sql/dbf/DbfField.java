package com.valsalia.sql.dbf;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public interface DbfField {
	Object getType();
}
