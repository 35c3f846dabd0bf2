package com.valsalia.sql.dbf;

import com.caigen.global.Errors;
import com.valsalia.io.Options;
import com.valsalia.storage.LocalFile;
import com.valsalia.storage.StorageFile;

import java.io.File;
import java.sql.SQLException;

/**
 * DBF OpenAPI
 */
public class OpenAPI extends com.valsalia.sql.OpenAPI {

	/**
	 * The private constructor leaves only the static methods for use.
	 */
	private OpenAPI() {}

	/**
	 * Add the specified index into the CGP file of a DBF table.
	 * @param tableDirPath the path of CGP and the corresponding DBFs
	 * @param tableName the simple DBF name in tableDirPath
	 * @param idxFilePath the name of the index file
	 */
	public static void addIndexInfoToCGP(String tableDirPath, String tableName, String idxFilePath) throws SQLException {
		LocalFile dbfTable = new LocalFile(new File(tableDirPath), new Options(0, null, null, null));
		StorageFile file = dbfTable.getChild(tableName, "dbf");
		if (!file.isFile()) {
			throw Errors.create(file + " doesn't exist or isn't a file.", 212992);
		}
		// The first two slots are skipped by addIndexes, so only idxFilePath is resolved against
		// the DBF file. If that file is missing, a warning is printed and nothing is thrown.
		DBFIndex.addIndexes(file, new String[]{tableDirPath, tableName, idxFilePath});
	}
}
