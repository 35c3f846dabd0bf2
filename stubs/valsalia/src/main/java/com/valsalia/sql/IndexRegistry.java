package com.valsalia.sql;

import com.caigen.global.ObjectList;
import com.valsalia.storage.StorageFile;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class IndexRegistry {
	public static void register(ObjectList a0, StorageFile a1, Object a2, Object a3) { throw new UnsupportedOperationException(); }
}
