/*
 * Both constructors throw UnsupportedOperationException, so no subclass instance can ever be
 * created; the concrete methods throw likewise, and the fields are plain storage.
 */
package com.valsalia.sql;

import com.caigen.global.RecordCollector;
import com.caigen.global.RecordVisitor;
import com.valsalia.sql.dbf.DbfIndexFile;
import java.sql.SQLException;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public abstract class IndexNode {
	public IndexNode(IndexNode a0, long a1) { throw new UnsupportedOperationException(); }
	public IndexNode(DbfIndexFile a0) { throw new UnsupportedOperationException(); }
	public IndexNode parent;
	public IndexFile owner;
	public int position;
	public int keyCount;
	public byte[] content;
	public byte[] head;
	public boolean headChanged;
	public boolean contentChanged;
	public int recordNumberWidth() { throw new UnsupportedOperationException(); }
	public void markChanged() { throw new UnsupportedOperationException(); }
	public int matchEntry(IndexFile a0, byte[] a1, int a2, int a3, byte[][] a4, int a5, Object a6, boolean a7) { throw new UnsupportedOperationException(); }
	public int matchRange(IndexFile a0, byte[] a1, int a2, LowerBound a3, UpperBound a4, boolean a5) { throw new UnsupportedOperationException(); }
	protected abstract void initNode() throws SQLException;
	protected abstract void visit(RecordVisitor a0, byte[][] a1, int a2, Object a3, int a4) throws SQLException;
	protected abstract void visitRange(RecordVisitor a0, LowerBound a1, UpperBound a2) throws SQLException;
	protected abstract void traverse(RecordCollector a0) throws SQLException;
	protected abstract boolean deleteKey(byte[] a0, long a1) throws SQLException;
	protected abstract int getSlot(int a0) throws SQLException;
	protected abstract int compareKey(byte[] a0, int a1, byte[] a2) throws SQLException;
	protected abstract boolean insertKey(byte[] a0, long a1) throws SQLException;
}
