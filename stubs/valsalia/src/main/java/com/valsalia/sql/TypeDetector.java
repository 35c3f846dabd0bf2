package com.valsalia.sql;

import com.caigen.global.ObjectList;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class TypeDetector {
	public static ObjectList detect(ObjectList a0, Object a1, Object a2, boolean a3, Object a4) { throw new UnsupportedOperationException(); }
}
