package com.valsalia.storage;

import com.valsalia.io.Options;

import java.io.File;

/** Stand-in for the driver base's local file handle: the part that runs before the evaluation check is real. */
public class LocalFile extends StorageFile {

	private final File file;
	private final Options options;

	public LocalFile(File file, Options options) {
		this.file = file;
		this.options = options;
	}

	/** The file name with the extension in this directory. */
	public StorageFile getChild(String name, String extension) {
		return new LocalFile(new File(file, name + "." + extension), options);
	}

	/** A relative name is taken beside this file. */
	@Override
	public StorageFile resolve(String name) {
		File f = new File(name);
		return new LocalFile(f.isAbsolute() ? f : new File(file.getParentFile(), name), options);
	}

	@Override
	public StorageFile withExtension(String extension) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return new LocalFile(new File(file.getParentFile(), (dot < 0 ? name : name.substring(0, dot)) + "." + extension), options);
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getPath() {
		return file.getPath();
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public boolean isFile() {
		return file.isFile();
	}

	@Override
	public boolean isExistingFile() {
		return isFile();
	}

	@Override
	public String toString() {
		return file.getPath();
	}
}
