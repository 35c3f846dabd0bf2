/*
 * Each method here throws UnsupportedOperationException, ignoring its arguments; keyLength is a
 * plain field.
 */
package com.valsalia.sql;

import com.valsalia.engine.ExternalSorter;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class Index extends CompactIndex {
	public short keyLength;
	public int getType() { throw new UnsupportedOperationException(); }
	public short getRecnoSize() { throw new UnsupportedOperationException(); }
	public Object getName() { throw new UnsupportedOperationException(); }
	public Object getFilter() { throw new UnsupportedOperationException(); }
	public Object getExpression() { throw new UnsupportedOperationException(); }
	public void clear() { throw new UnsupportedOperationException(); }
	public void load(ExternalSorter a0) { throw new UnsupportedOperationException(); }
	public byte[] toKey(Object a0, Object a1, Object a2) { throw new UnsupportedOperationException(); }
	public void invalidate() { throw new UnsupportedOperationException(); }
}
