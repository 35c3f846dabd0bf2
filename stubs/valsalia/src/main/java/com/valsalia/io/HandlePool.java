package com.valsalia.io;

import com.valsalia.sql.dbf.DbfTableFactory;
import com.valsalia.storage.StorageFile;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the driver base's pool of open tables: clear is real, the rest is declared only, behind the DBF driver's evaluation check. */
public class HandlePool {

	private final Map<String, Object> handles = new HashMap<>();

	public HandlePool(DbfTableFactory factory) {
	}

	public synchronized void clear() {
		handles.clear();
	}

	public Object acquire(String key, int accessMode, StorageFile file, int lockType, Options options) throws SQLException { throw new UnsupportedOperationException(); }
	public void release(String key) throws SQLException { throw new UnsupportedOperationException(); }
	public boolean reserve(String key, Object timeout) throws SQLException { throw new UnsupportedOperationException(); }
}
