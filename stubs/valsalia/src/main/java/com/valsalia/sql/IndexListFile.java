package com.valsalia.sql;

import com.caigen.global.ObjectList;
import com.valsalia.storage.StorageFile;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class IndexListFile {
	public static void write(ObjectList a0, StorageFile a1, int a2, Object a3) { throw new UnsupportedOperationException(); }
	public static int read(ObjectList a0, StorageFile a1, int a2, Object a3) { throw new UnsupportedOperationException(); }
}
