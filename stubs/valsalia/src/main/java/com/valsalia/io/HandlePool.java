package com.valsalia.io;

import com.valsalia.sql.dbf.DbfTableFactory;
import com.valsalia.storage.StorageFile;

import java.sql.SQLException;

/**
 * Stand-in for the driver base's pool of open tables. Tables are opened only behind the DBF
 * driver's evaluation check, so the pool never holds one and clear has nothing to empty; the rest
 * is declared only.
 */
public class HandlePool {

	public HandlePool(DbfTableFactory factory) {
	}

	public void clear() {
	}

	public Object acquire(String key, int accessMode, StorageFile file, int lockType, Options options) throws SQLException { throw new UnsupportedOperationException(); }
	public void release(String key) throws SQLException { throw new UnsupportedOperationException(); }
	public boolean reserve(String key, Object timeout) throws SQLException { throw new UnsupportedOperationException(); }
}
