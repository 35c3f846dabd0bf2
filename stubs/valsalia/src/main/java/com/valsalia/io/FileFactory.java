package com.valsalia.io;

import com.valsalia.storage.StorageFile;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class FileFactory {
	public static void createFile(StorageFile a0, Object a1, int a2, Options a3) { throw new UnsupportedOperationException(); }
	public static RandomFile open(StorageFile a0, int a1, int a2, Options a3) { throw new UnsupportedOperationException(); }
	public static StorageFile create(String a0, Options a1) { throw new UnsupportedOperationException(); }
}
