/*
 * Every concrete method here throws UnsupportedOperationException, and so does the constructor, so
 * any subclass constructor fails and no table object can be built against this stub. The public
 * fields are therefore never assigned here.
 */
package com.valsalia.sql;

import com.caigen.global.ObjectList;
import com.valsalia.io.HandlePool;
import com.valsalia.io.Options;
import com.valsalia.io.RandomFile;
import com.valsalia.io.RangeLock;
import com.valsalia.query.QueryNode;
import com.valsalia.sql.dbf.DbfColumn;
import com.valsalia.storage.StorageFile;
import java.sql.SQLException;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public abstract class BaseTable implements TableHandle {
	public BaseTable(String a0, StorageFile a1, int a2, int a3, int a4, int a5) { throw new UnsupportedOperationException(); }
	public int state;
	public IndexManager indexManager;
	public String tableCharset;
	public StorageFile tablePath;
	public int markerOffset;
	public DbfColumn markerColumn;
	public TableCache tableCache;
	public ClosedState closedState;
	public String getCharset() { throw new UnsupportedOperationException(); }
	public StorageFile getDirectory() { throw new UnsupportedOperationException(); }
	public static String handleKey(StorageFile a0, int a1) { throw new UnsupportedOperationException(); }
	public void setAliasMap(AliasMap a0) { throw new UnsupportedOperationException(); }
	public void closeCache() { throw new UnsupportedOperationException(); }
	public void checkOpen() { throw new UnsupportedOperationException(); }
	public AliasMap getAliasMap() { throw new UnsupportedOperationException(); }
	public void setAccessMode(int a0) { throw new UnsupportedOperationException(); }
	public String getName() { throw new UnsupportedOperationException(); }
	public int getLockMode() { throw new UnsupportedOperationException(); }
	public void applyLongNames(ObjectList a0, boolean a1) { throw new UnsupportedOperationException(); }
	public Row newRow(byte[] a0) { throw new UnsupportedOperationException(); }
	public TableInfo getTableInfo() { throw new UnsupportedOperationException(); }
	public void resetRowCache() { throw new UnsupportedOperationException(); }
	public ChangeLog getChangeLog() { throw new UnsupportedOperationException(); }
	public void refreshIndexes(String a0, ObjectList a1, int a2, Options a3) { throw new UnsupportedOperationException(); }
	public Object getIndexOptions() { throw new UnsupportedOperationException(); }
	public StorageFile getCatalog() { throw new UnsupportedOperationException(); }
	public void resetIndexes() { throw new UnsupportedOperationException(); }
	public void setCurrentRow(long a0, Row a1) { throw new UnsupportedOperationException(); }
	public void setValues(Row a0, Column[] a1, Object[] a2, int a3, String a4) { throw new UnsupportedOperationException(); }
	public void applyDefaults(Row a0, int a1, Options a2) { throw new UnsupportedOperationException(); }
	public void beginWrite(DataSource a0) { throw new UnsupportedOperationException(); }
	public void endWrite(DataSource a0) { throw new UnsupportedOperationException(); }
	public void unlockRecord(long a0, RangeLock a1) { throw new UnsupportedOperationException(); }
	public Row newEmptyRow() { throw new UnsupportedOperationException(); }
	public boolean isValidRecord(long a0, Options a1) { throw new UnsupportedOperationException(); }
	public void addLockMode(int a0) { throw new UnsupportedOperationException(); }
	public RangeLock lockRecord(Transaction a0, long a1, boolean a2, int a3) throws SQLException { throw new UnsupportedOperationException(); }
	public Column findColumn(String a0) { throw new UnsupportedOperationException(); }
	public int evaluatePrecision(int a0, String a1, Object[] a2, int a3) { throw new UnsupportedOperationException(); }
	public void refreshRow(long a0, Row a1) { throw new UnsupportedOperationException(); }
	public void prepare(int a0, Options a1) { throw new UnsupportedOperationException(); }
	public void release(int a0, int a1) { throw new UnsupportedOperationException(); }
	public void prepareIndexes(int a0, Options a1) { throw new UnsupportedOperationException(); }
	public String getSourceFileName() { throw new UnsupportedOperationException(); }
	public int getDatabaseType() { throw new UnsupportedOperationException(); }
	public String getBaseName() { throw new UnsupportedOperationException(); }
	public boolean hasStructuralIndex() { throw new UnsupportedOperationException(); }
	public Object computeValue(Row a0, ComputedColumn a1) { throw new UnsupportedOperationException(); }
	public void openFieldNameFile(Object a0, String a1, int a2) { throw new UnsupportedOperationException(); }
	public boolean isLockedByOther(Transaction a0, long a1, Object a2) { throw new UnsupportedOperationException(); }
	public int reindex(Object a0, ObjectList a1, int a2, Options a3) { throw new UnsupportedOperationException(); }
	protected abstract long resolveRecordNo(long a0) throws SQLException;
	protected abstract long offsetRecordNo(ResultCursor a0, long a1, long a2) throws SQLException;
	protected abstract HandlePool getPool() throws SQLException;
	/**
	 * This method is concrete but throws on every call, so a subclass that relies on the inherited
	 * close can't release a table through it.
	 */
	protected void close() throws SQLException { throw new UnsupportedOperationException(); }
	protected void closeIndexes() { throw new UnsupportedOperationException(); }
	protected abstract Object getColumnValue(Object a0, Column a1, int a2, String a3) throws SQLException;
	protected abstract int getIndexCount() throws SQLException;
	protected abstract IndexDescriptor getAuxObject(int a0) throws SQLException;
	protected abstract boolean isSeekable() throws SQLException;
	protected abstract void upgradeAccessMode(int a0) throws SQLException;
	protected abstract int getRecordSize() throws SQLException;
	protected abstract Column[] getColumns() throws SQLException;
	protected abstract void loadHeader(int a0, Options a1) throws SQLException;
	protected void writeColumnNames(ObjectList a0, Options a1) throws SQLException { throw new UnsupportedOperationException(); }
	protected abstract int countIndexFiles(StorageFile a0, Options a1) throws SQLException;
	protected abstract Index[] openIndexes(int a0, RandomFile[] a1, int a2, Options a3) throws SQLException;
	protected abstract void buildIndexes(int a0, String a1, StorageFile a2, RandomFile a3, boolean a4, Index[] a5, int a6, Options a7) throws SQLException;
	protected void applyRecordEvent(IndexRegistry a0, StorageFile a1, SqlStatement a2, int a3) throws SQLException { throw new UnsupportedOperationException(); }
	protected abstract void reindexTable(StorageFile[] a0, Options a1) throws SQLException;
	protected abstract long insertRow(DataSource a0, long a1, Column[] a2, Object[] a3, ResultKeys a4, Options a5, String a6) throws SQLException;
	protected abstract void readRecords(ResultCursor a0, long a1, RecordBuffer a2, int a3, Options a4) throws SQLException;
	protected abstract void commitRecord(PendingChange a0) throws SQLException;
	protected abstract void rollbackRecord(PendingChange a0, boolean a1) throws SQLException;
	protected abstract long updateRow(DataSource a0, long a1, Object a2, Object[] a3, Object[] a4, int[] a5, boolean a6, Options a7, String a8) throws SQLException;
	protected abstract boolean setDeleted(DataSource a0, long a1, boolean a2, Options a3, String a4) throws SQLException;
	protected abstract void writeMemoColumn(Row a0, Column a1, Object a2, int a3, String a4) throws SQLException;
	protected abstract void writeColumnValue(Row a0, Column a1, Object a2, String a3) throws SQLException;
	protected abstract IndexManager getIndexManager(int a0, Options a1) throws SQLException;
	protected abstract long getRecordCountLocked(boolean a0, int a1) throws SQLException;
	protected boolean isDeleted(Object a0) throws SQLException { throw new UnsupportedOperationException(); }
	protected abstract int getActiveRecordCount(ResultCursor a0) throws SQLException;
	protected abstract Cursor createCursor(StatementContext a0, QueryNode a1, int a2, Column a3, String a4) throws SQLException;
	protected abstract RangeLock lockRange(Object a0, long a1, boolean a2, int a3) throws SQLException;
	protected abstract RandomFile getFile() throws SQLException;
	protected boolean isRecordLocked(Object a0) throws SQLException { throw new UnsupportedOperationException(); }
	protected abstract int getColumnPrecision(int a0, String a1, Object[] a2) throws SQLException;
	protected abstract void alterTable(boolean a0, StorageFile a1, ObjectList a2, ObjectList a3, boolean a4, int a5, Options a6, Metadata a7) throws SQLException;
	protected abstract TableHandle openForAlter(int a0, StorageFile a1, int a2, Options a3, Metadata a4) throws SQLException;
	protected abstract void rebuildTable(TableHandle a0, ObjectList a1, Column[] a2, ObjectList a3, Column[] a4, int a5, Transaction a6, Options a7) throws SQLException;
	protected int dropFiles(Options a0) throws SQLException { throw new UnsupportedOperationException(); }
	protected int renameFiles(String a0) throws SQLException { throw new UnsupportedOperationException(); }
	protected ObjectList getPendingIndexRows(Options a0) throws SQLException { throw new UnsupportedOperationException(); }
	protected abstract boolean matchesIndex(Index a0, Column a1) throws SQLException;
}
