package com.valsalia.sql;

import com.caigen.global.ObjectList;
import com.valsalia.parser.TableReference;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class PartitionStatements {
	public static String build(TableReference a0, ObjectList[] a1) { throw new UnsupportedOperationException(); }
}
