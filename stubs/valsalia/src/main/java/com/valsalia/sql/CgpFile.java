package com.valsalia.sql;

import com.caigen.global.ObjectList;
import com.valsalia.storage.StorageFile;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the driver base's CGP file, which lists the index files of a table: in its plainest
 * form, a text file of the index files' names, one a line, each once. removeIndex is declared only,
 * behind the DBF driver's evaluation check.
 */
public final class CgpFile {

	private CgpFile() {
	}

	/** The names already listed stay; the block size has no use in this form. */
	public static void addIndexes(ObjectList indexes, StorageFile cgpFile, int blockSize, Object charset) throws SQLException {
		Path path = Paths.get(cgpFile.getPath());
		Charset cs = charset == null ? Charset.defaultCharset() : Charset.forName((String) charset);
		try {
			List<String> names = Files.exists(path) ? Files.readAllLines(path, cs) : new ArrayList<>();
			for (Object index : indexes) {
				String name = ((StorageFile) index).getName();
				if (!names.contains(name)) {
					names.add(name);
				}
			}
			Files.write(path, names, cs);
		} catch (IOException e) {
			throw new SQLException("Failed to write " + cgpFile + ": " + e, e);
		}
	}

	public static void removeIndex(StorageFile cgpFile, StorageFile indexFile, int blockSize, Object charset) { throw new UnsupportedOperationException(); }
}
