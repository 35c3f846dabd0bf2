package com.valsalia.sql;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class Transaction {
	public int depth;
	public int lockLevel;
	public void add(PendingChange a0) { throw new UnsupportedOperationException(); }
}
