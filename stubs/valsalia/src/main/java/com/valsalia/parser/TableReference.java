/*
 * Every member here throws UnsupportedOperationException, the constructor included.
 */
package com.valsalia.parser;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class TableReference {
	public TableReference(Object a0) { throw new UnsupportedOperationException(); }
	public Object getHeader() { throw new UnsupportedOperationException(); }
	public String getCatalog() { throw new UnsupportedOperationException(); }
	public void setExtensions(String[] a0) { throw new UnsupportedOperationException(); }
	public String getTableName() { throw new UnsupportedOperationException(); }
	public void setCatalog(Object a0) { throw new UnsupportedOperationException(); }
	public Object setTableName(String a0) { throw new UnsupportedOperationException(); }
}
