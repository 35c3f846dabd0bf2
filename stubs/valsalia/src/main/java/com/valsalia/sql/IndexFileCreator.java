package com.valsalia.sql;

import com.valsalia.io.Options;
import com.valsalia.storage.StorageFile;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class IndexFileCreator {
	public static StorageFile create(int a0, boolean a1, BaseTable a2, String a3, String a4, boolean a5, IndexColumn[] a6, int a7, int a8, Options a9) { throw new UnsupportedOperationException(); }
}
