package com.valsalia.sql;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public interface TableHolder {
	void setTable(BaseTable a0);
	Object getFileName();
	void setFileName(String a0);
	BaseTable getTable();
}
