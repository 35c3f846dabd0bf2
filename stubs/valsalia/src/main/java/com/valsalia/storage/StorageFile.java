/*
 * Every method here throws UnsupportedOperationException unless a subclass overrides it; LocalFile
 * overrides only getName, getPath, exists, isFile, isExistingFile, resolve and withExtension, so
 * any other call on a handle fails.
 */
package com.valsalia.storage;

/**
 * Stand-in for the driver base's file handle: a table, index or container file, local or remote.
 * Declared only, behind the DBF driver's evaluation check; LocalFile does the part that runs before it.
 */
public abstract class StorageFile {
	public String getName() { throw new UnsupportedOperationException(); }
	public boolean exists() { throw new UnsupportedOperationException(); }
	public boolean isFile() { throw new UnsupportedOperationException(); }
	public int length() { throw new UnsupportedOperationException(); }
	public StorageFile getDatabase() { throw new UnsupportedOperationException(); }
	public StorageFile withExtension(String a0) { throw new UnsupportedOperationException(); }
	public boolean isAvailable() { throw new UnsupportedOperationException(); }
	public String getExtension() { throw new UnsupportedOperationException(); }
	public void setKind(int a0) { throw new UnsupportedOperationException(); }
	public void delete() { throw new UnsupportedOperationException(); }
	public void renameTo(StorageFile a0) { throw new UnsupportedOperationException(); }
	public int getKind() { throw new UnsupportedOperationException(); }
	public StorageFile createTemp(String a0, String a1) { throw new UnsupportedOperationException(); }
	public boolean isDirectory() { throw new UnsupportedOperationException(); }
	public StorageFile child(String a0) { throw new UnsupportedOperationException(); }
	public StorageFile getParent() { throw new UnsupportedOperationException(); }
	public void setContainer(StorageFile a0) { throw new UnsupportedOperationException(); }
	public StorageFile getChild(String a0) { throw new UnsupportedOperationException(); }
	public StorageFile resolve(String a0) { throw new UnsupportedOperationException(); }
	public boolean isWritable() { throw new UnsupportedOperationException(); }
	public StorageFile getFile(String a0, Object a1) { throw new UnsupportedOperationException(); }
	public boolean isExistingFile() { throw new UnsupportedOperationException(); }
	public StorageFile lookup(String a0) { throw new UnsupportedOperationException(); }
	public boolean isIndexEnabled() { throw new UnsupportedOperationException(); }
	public String getPath() { throw new UnsupportedOperationException(); }
	public StorageFile getContainer() { throw new UnsupportedOperationException(); }
	public String getBaseName() { throw new UnsupportedOperationException(); }
	public StorageFile sibling(String a0, String a1) { throw new UnsupportedOperationException(); }
	public Object getLocation() { throw new UnsupportedOperationException(); }
}
