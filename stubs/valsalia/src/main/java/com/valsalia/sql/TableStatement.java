package com.valsalia.sql;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public interface TableStatement extends SqlStatement {
	void setLock(int a0, Object a1, Object a2);
}
