package com.valsalia.sql;

import com.valsalia.io.Options;
import com.valsalia.storage.StorageFile;
import java.sql.SQLException;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class IndexBuild extends IndexManager {
	public IndexBuild(BaseTable a0, AliasMap a1, StorageFile[] a2, int a3, int a4, Options a5) throws SQLException { super(a0, a1, a2, a3, a4, a5); }
}
