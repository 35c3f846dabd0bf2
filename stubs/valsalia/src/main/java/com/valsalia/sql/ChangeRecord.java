package com.valsalia.sql;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class ChangeRecord {
	public ChangeRecord(long a0, Row a1, Row a2) { throw new UnsupportedOperationException(); }
}
