/*
 * The constructor and every method throw UnsupportedOperationException, so no IndexManager can be
 * built, nor any subclass such as IndexBuild, whose constructor calls super; the indexes field is
 * never set.
 */
package com.valsalia.sql;

import com.caigen.global.ObjectList;
import com.valsalia.io.Options;
import com.valsalia.io.RangeLock;
import com.valsalia.storage.StorageFile;
import java.sql.SQLException;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class IndexManager {
	public IndexManager(BaseTable a0, Object a1, StorageFile[] a2, int a3, Object a4, Options a5) { throw new UnsupportedOperationException(); }
	public Index[][] indexes;
	public void close() { throw new UnsupportedOperationException(); }
	public void addEntry(Index a0, long a1, Object a2, Object a3) { throw new UnsupportedOperationException(); }
	public void upgrade(int a0, RangeLock a1) { throw new UnsupportedOperationException(); }
	public void reset(String a0, Object a1, BaseTable a2) { throw new UnsupportedOperationException(); }
	public void insertKeys(BaseTable a0, long a1, Row a2, int a3, int a4, String a5) throws SQLException { throw new UnsupportedOperationException(); }
	public void updateKeys(BaseTable a0, long a1, Object a2, Object a3, Object a4, Object a5, Object a6) throws SQLException { throw new UnsupportedOperationException(); }
	public Object selectIndexes(BaseTable a0, Column[] a1, boolean a2) { throw new UnsupportedOperationException(); }
	public void deleteKeys(BaseTable a0, long a1, Row a2, int a3, Object a4, String a5) throws SQLException { throw new UnsupportedOperationException(); }
	public ObjectList getRows(int a0, boolean a1) { throw new UnsupportedOperationException(); }
	public void checkUnique(DataSource a0, BaseTable a1, long a2, Object a3, Object a4, Object a5, Object a6, Object a7) throws SQLException { throw new UnsupportedOperationException(); }
	public int dropFiles() { throw new UnsupportedOperationException(); }
	public void collectPending(ObjectList a0) { throw new UnsupportedOperationException(); }
	public boolean matches(Index a0, Column a1) { throw new UnsupportedOperationException(); }
	public void updateSelectedKeys(BaseTable a0, Object a1, long a2, Row a3, Row a4, int a5, Object a6, String a7) { throw new UnsupportedOperationException(); }
}
