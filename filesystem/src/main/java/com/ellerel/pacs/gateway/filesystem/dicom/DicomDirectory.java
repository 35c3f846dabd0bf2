/*
 * Lists the files under a base directory down to a fixed depth and parses each into a DICOM object
 * as it is iterated. Every call to iterator() re-lists the directory, and DicomIterator parses
 * lazily in next(), skipping files that fail to parse, so iteration yields only readable DICOM
 * files.
 */
package com.ellerel.pacs.gateway.filesystem.dicom;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomInputStream;

public class DicomDirectory implements Iterable<DicomDirectory.DicomFile> {

	private final File baseDir;
	private final int depth;

	public DicomDirectory(File baseDir, int depth) {
		this.baseDir = baseDir;
		this.depth = depth;
	}

	@Override
	public Iterator<DicomFile> iterator() {
		return new DicomIterator(collectFiles(baseDir.listFiles(), depth));
	}

	/**
	 * With depth 0 only the top-level files are taken, and directories deeper than depth are
	 * ignored. A directory that can't be listed (missing or unreadable) gives no files.
	 */
	private List<File> collectFiles(File[] files, int depth) {
		List<File> fileList = new ArrayList<>();
		if (files == null)
			return fileList;
		for (File file : files) {
			// Directories are entered while depth is above 0 and never returned themselves; with
			// depth 1, files in the base and its direct subdirectories are taken.
			if (depth > 0 && file.isDirectory()) {
				fileList.addAll(collectFiles(file.listFiles(), depth - 1));
			}
			else if (file.isFile()) {
				fileList.add(file);
			}
		}
		return fileList;
	}

	public final static class DicomIterator implements Iterator<DicomFile> {

		private final List<File> files;
		private int cur = 0;

		private DicomIterator(List<File> files) {
			this.files = files;
		}

		@Override
		public boolean hasNext() {
			// Only the remaining count is checked, so this can be true when none of the rest
			// parse; next then throws NoSuchElementException.
			return cur < files.size();
		}

		@Override
		public DicomFile next() {
			while (true) {
				if (cur >= files.size())
					throw new NoSuchElementException();

				try {
					// cur advances before parsing, so a failed file is not retried on the next
					// loop pass.
					return new DicomFile(files.get(cur++));
				} catch (Exception ignored) {
					// unreadable file: skip to the next one
				}
			}
		}

	}

	public final static class DicomFile extends File {

		private DicomObject dicom;

		/**
		 * The whole DICOM object is parsed here, so a file that is not DICOM fails construction
		 * and the iterator skips it.
		 */
		private DicomFile(File file) throws IOException {
			super(file.getPath());
			this.dicom = read(this);
		}

		public DicomObject getObject() {
			return dicom;
		}

		private static DicomObject read(File file) throws IOException {
			try (DicomInputStream input = new DicomInputStream(file)) {
				return input.readDicomObject();
			}
		}

	}

	private final static class DicomDirectoryException extends RuntimeException {

		private DicomDirectoryException(Throwable cause) {
			super(cause);
		}

	}

}
