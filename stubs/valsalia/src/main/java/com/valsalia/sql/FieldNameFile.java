package com.valsalia.sql;

import com.caigen.global.ObjectList;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class FieldNameFile {
	public static void write(Object a0, ObjectList a1, int a2) { throw new UnsupportedOperationException(); }
}
