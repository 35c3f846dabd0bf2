/*
 * Every method throws UnsupportedOperationException; the three public fields are plain, unchecked
 * storage.
 */
package com.valsalia.sql;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class IndexFile {
	public boolean[] descending;
	public int keyLength;
	public Object expression;
	public PageFile pages() { throw new UnsupportedOperationException(); }
	public boolean isUnique() { throw new UnsupportedOperationException(); }
	public void freePage(int a0) { throw new UnsupportedOperationException(); }
	public void releaseNode(IndexNode a0) { throw new UnsupportedOperationException(); }
	public long allocatePage() { throw new UnsupportedOperationException(); }
	public IndexNode findCachedNode(IndexNode a0, long a1) { throw new UnsupportedOperationException(); }
	public void cacheNode(IndexNode a0) { throw new UnsupportedOperationException(); }
	public int compare(byte[] a0, int a1, byte[] a2) { throw new UnsupportedOperationException(); }
}
