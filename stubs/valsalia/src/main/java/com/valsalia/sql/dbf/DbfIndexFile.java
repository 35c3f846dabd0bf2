package com.valsalia.sql.dbf;

import com.valsalia.sql.IndexFile;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class DbfIndexFile extends IndexFile {
	public int entrySize;
	public int maxEntries;
}
