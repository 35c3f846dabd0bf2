/*
 * The constructor and all three getters throw UnsupportedOperationException, so no instance can be
 * created.
 */
package com.valsalia.sql;

import com.valsalia.io.RangeLock;

import com.valsalia.io.RangeLock;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class PendingChange {
	public PendingChange(DataSource a0, RangeLock a1, int a2, long a3, Row a4, Row a5, Object a6, Object a7, String a8) { throw new UnsupportedOperationException(); }
	public CursorSource source;
	public int timeout;
	public int type;
	public RangeLock lock;
	public long recordId;
	public Row oldRow;
	public Row newRow;
	public int flags;
	public String charset;
	public long getRecordNo() { throw new UnsupportedOperationException(); }
	public byte[] getNewBytes() { throw new UnsupportedOperationException(); }
	public byte[] getOldBytes() { throw new UnsupportedOperationException(); }
}
