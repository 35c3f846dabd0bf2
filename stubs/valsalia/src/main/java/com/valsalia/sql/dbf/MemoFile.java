/*
 * The constructor and every method, including the static openMemoTable and createHeader, throw
 * UnsupportedOperationException; the table field is plain storage.
 */
package com.valsalia.sql.dbf;

import com.valsalia.io.Options;
import com.valsalia.sql.BaseTable;
import com.valsalia.storage.StorageFile;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class MemoFile {
	public MemoFile(short a0, boolean a1, StorageFile a2, int a3, Object a4, Options a5) { throw new UnsupportedOperationException(); }
	public StorageFile table;
	public void close() { throw new UnsupportedOperationException(); }
	public Object read(DbfColumn a0, int a1, int a2, String a3) { throw new UnsupportedOperationException(); }
	public void setMemoSize(int a0) { throw new UnsupportedOperationException(); }
	public static StorageFile openMemoTable(BaseTable a0, int a1) { throw new UnsupportedOperationException(); }
	public void truncate() { throw new UnsupportedOperationException(); }
	public StorageFile createTempMemo(Object a0, Options a1) { throw new UnsupportedOperationException(); }
	public int writeMemo(DbfColumn a0, Object a1, String a2, int a3) { throw new UnsupportedOperationException(); }
	public StorageFile getTable() { throw new UnsupportedOperationException(); }
	public static Object createHeader(Object a0, String a1, short a2, int a3, Object a4) { throw new UnsupportedOperationException(); }
}
