package com.valsalia.storage;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class RemoteFile extends StorageFile {
	public RemoteFile(LocalFile file, RemoteClient client) { throw new UnsupportedOperationException(); }
}
