/*
 * Every method here, the constructor included, throws UnsupportedOperationException or is
 * abstract, so no cursor can be built against this stub.
 */
package com.valsalia.sql;

import com.caigen.global.ObjectList;
import com.valsalia.sql.dbf.DbfField;
import java.sql.SQLException;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public abstract class BaseCursor implements DataCursor, TableCursor, GroupCursor {
	public BaseCursor(CursorSource a0, Object a1) { throw new UnsupportedOperationException(); }
	public boolean shared;
	public TableHolder tableHolder;
	public void setStartOffset(int a0) { throw new UnsupportedOperationException(); }
	public DbfField getField(String a0) { throw new UnsupportedOperationException(); }
	public void beforeFirst() { throw new UnsupportedOperationException(); }
	public boolean skip(long a0) { throw new UnsupportedOperationException(); }
	public boolean isDeleted() { throw new UnsupportedOperationException(); }
	public Object getValue(DbfField a0, int a1, Object a2) { throw new UnsupportedOperationException(); }
	public String getTable() { throw new UnsupportedOperationException(); }
	protected abstract ObjectList readRecord(int a0, boolean a1, String a2) throws SQLException;
	protected abstract Object getProperty(String a0) throws SQLException;
}
