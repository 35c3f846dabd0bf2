package com.valsalia.sql;

import com.caigen.global.ObjectList;
import com.valsalia.sql.common.ColumnInfo;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class ResultKeys {
	public Column[] columns;
	public ObjectList rows;
	public ColumnInfo info;
	public static boolean isRequested(ResultKeys a0) { throw new UnsupportedOperationException(); }
}
