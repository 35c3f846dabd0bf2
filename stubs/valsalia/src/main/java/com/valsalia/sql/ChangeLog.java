package com.valsalia.sql;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public interface ChangeLog {
	void clear();
	void onInsert(long a0, Row a1, int a2, String a3);
	void onUpdate(long a0, Object a1, Object a2, Object a3, Object a4);
	Object selectColumns(BaseTable a0, Column[] a1, boolean a2);
	void onDelete(long a0, Row a1, Object a2, String a3);
	void onColumnsUpdate(Object a0, long a1, Row a2, Row a3, Object a4, String a5);
}
