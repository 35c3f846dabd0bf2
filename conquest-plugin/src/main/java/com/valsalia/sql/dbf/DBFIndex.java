/*
 * Ties a DBF table to its index files. The helpers map extensions to numeric index type codes,
 * with per-connection overrides, and choose the name and type for a new index. They also locate an
 * existing index file, build Index objects of the right kind from key-column files, and drop index
 * files. Registrations live in a companion file found through getCgpFile, and addIndexes (reached
 * from main and other callers) and dropIndex update it through CgpFile. createIndex and dropIndex
 * take the table, a CGP base name and connection Options, then hand the file work to
 * IndexFileCreator or StorageFile.delete.
 */
package com.valsalia.sql.dbf;

import com.caigen.global.ObjectList;
import com.caigen.global.Errors;
import com.valsalia.io.RandomFile;
import com.valsalia.sql.CgpFile;
import com.valsalia.sql.AliasMap;
import com.valsalia.sql.IndexBuild;
import com.valsalia.sql.IndexColumn;
import com.valsalia.sql.IndexFactory;
import com.valsalia.sql.IndexFileCreator;
import com.valsalia.sql.Index;
import com.valsalia.sql.IndexTypeMap;
import com.valsalia.io.Options;
import com.valsalia.storage.LocalFile;
import com.valsalia.storage.StorageFile;

import java.io.File;
import java.sql.SQLException;

/**
 * <p>Description: 修饰DBF文件索引属性的辅助类</p>
 */

public class DBFIndex {

	/**
	 * 索引文件类型，初始包含CDX、IDX、MDX、NTX、NDX、DCX几种索引文件
	 * (101=CDX, 102=IDX, 103=MDX, 104=NTX, 105=NDX, DCX按CDX处理)
	 */
	private static final IndexTypeMap indexTypes = new IndexTypeMap(
		new String[] {"CDX", "IDX", "MDX", "NTX", "NDX", "DCX"},
		new int[] { 101,
					102,
					103,
					104,
					105,
					101});

	/**
	 * Extension that getCgpFile puts on the given path to name the file recording index
	 * registrations.
	 */
	private static final String cgpFileName = "CGP";
	/**
	 * 收集存在的索引文件，并将其信息写入CGP文件
	 * @param dbfFile　　DBF表文件
	 * @param names　　文件名的集合，格式假定为{dbf 文件路径, 表名, 索引1, [索引2, 索引3 ...]}
	 */
	protected static void addIndexes(StorageFile dbfFile, String[] names) throws SQLException {
		// Block size handed to CgpFile when the registrations are written.
		int blockSize = 4096;
		ObjectList indexes = new ObjectList(10);
		int indexCount = 0;
		// Entries 0 and 1 of names hold the table path and name, so index names start at 2. Each
		// name is resolved against the table file, and a missing file only prints a warning.
		for (int i = 2; i < names.length; i++) {
			StorageFile f = dbfFile.resolve(names[i]);
			if (f.isExistingFile()) {
				indexes.add(f);
				indexCount ++;
			} else {
				System.out.println("A warning: " + f + " doesn't exist.");
			}
		}
		// The CGP file is touched only when at least one listed index file exists.
		if (indexCount > 0) {
			CgpFile.addIndexes(indexes, getCgpFile(dbfFile), blockSize, null);
		}
	}

	/**
	 * Command-line entry that needs a directory, a table name and one or more index file names,
	 * and prints usage otherwise. argv[1] is resolved with the dbf extension inside argv[0]. The
	 * whole argv array is passed on so addIndexes sees the layout it expects. Any exception is
	 * printed, not rethrown.
	 */
	public static void main(String[] argv) {
		try {
			int blockSize = 4096;
			int indexCacheSize = 500;
			switch (argv.length) {
			case 0 :
			case 1 :
			case 2 :
				System.out.println("Use it to supply existent index files");
				System.out.println("Useage: java com.valsalia.sql.dbf.DBFIndex dbfTablePath tableName indexFileFullName1 [indexFileFullName2 ...]");
				System.out.println("An example: java com.valsalia.sql.dbf.DBFIndex dbffiles test1 fff1.idx sss.cdx");
				return;
			default :
				Options conn = new Options(0, null, null, null);
				LocalFile directory = new LocalFile(new File(argv[0]), conn);
				StorageFile tableFile = directory.getChild(argv[1], "dbf");
				if (!tableFile.isExistingFile()) {
					throw Errors.create(tableFile + " doesn't exist or isn't a file.", 212992);
				}

				addIndexes(tableFile, argv);
				break;
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Starts from the built-in extension table. When the connection has properties, each
	 * Default...Extension property is applied to its type code in turn, with the built-in table
	 * passed to every call. Without properties the shared static map is returned.
	 */
	protected static IndexTypeMap getIndexTypes(Options conn) {
		IndexTypeMap idxMap = indexTypes;
		if (conn.properties != null) {
			idxMap = idxMap
				.withOverride(conn.properties, "DefaultCDXExtension", 101, indexTypes)
				.withOverride(conn.properties, "DefaultMDXExtension", 103, indexTypes)
				.withOverride(conn.properties, "DefaultNTXExtension", 104, indexTypes)
				.withOverride(conn.properties, "DefaultNDXExtension", 105, indexTypes)
				.withOverride(conn.properties, "DefaultIDXExtension", 102, indexTypes);
		}
		return idxMap;
	}

	/**
	 * Maps the Incremental Index property to a type code, ignoring case, e.g. "cdx" gives 101. A
	 * missing, empty or unrecognised value gives 0.
	 */
	protected static short getIncrementalIndexType(Options conn) {
		int autoIdx = 0;
		String value = conn.getProperty("Incremental Index");
		if (value != null) {
			if (value.length() == 0) {
				autoIdx = 0;
			} else if (value.equalsIgnoreCase("NTX")) {
				autoIdx = 104;
			} else if (value.equalsIgnoreCase("IDX")) {
				autoIdx = 102;
			} else if (value.equalsIgnoreCase("CDX")) {
				autoIdx = 101;
			} else if (value.equalsIgnoreCase("MDX")) {
				autoIdx = 103;
			} else if (value.equalsIgnoreCase("NDX")) {
				autoIdx = 105;
			}
		}
		return (short)autoIdx;
	}

	/**
	 * A missing Default Index Suffix defaults to IDX (102), an empty value gives 0, and an
	 * unrecognised one gives Integer.MIN_VALUE; createIndex handles those two special results
	 * differently.
	 */
	protected static int getDefaultIndexSuffixType(Options conn) {
		int idxType = 102;
		String value = conn.getProperty("Default Index Suffix");
		if (value != null) {
			if (value.length() == 0) {
				idxType = 0;
			} else if (value.equalsIgnoreCase("IDX")) {
				idxType = 102;
			} else if (value.equalsIgnoreCase("CDX")) {
				idxType = 101;
			} else if (value.equalsIgnoreCase("MDX")) {
				idxType = 103;
			} else if (value.equalsIgnoreCase("NDX")) {
				idxType = 105;
			} else if (value.equalsIgnoreCase("NTX")) {
				idxType = 104;
			} else {
				idxType = Integer.MIN_VALUE;
			}
		}
		return idxType;
	}

	/**
	 * 按standardFiles决定的顺序查找表的第一个存在的索引文件（如cdx、idx等）
	 * @return　　找到的索引文件，都不存在时返回null
	 */
	protected final static StorageFile findIndexFile(
		StorageFile tableFile,
		boolean standardFiles,
		IndexTypeMap indexTypes,
		int idxType) throws SQLException {
		// standardFiles puts CDX ahead of IDX, and both orders then try NTX, MDX and NDX.
		// Extensions come from the supplied map, so overridden extensions are what get probed.
		int[] idxTypes;
		if (standardFiles) {
			idxTypes = new int[] {
				101,
				102,
				104,
				103,
				105
			};
		} else {
			idxTypes = new int[] {
				102,
				101,
				104,
				103,
				105
			};
		}
		StorageFile indexFile = null;
		for (int i = 0; i < idxTypes.length; i++) {
			indexFile = tableFile.withExtension(indexTypes.getExtension(idxTypes[i]));
			if (indexFile.isExistingFile()) {
				return indexFile;
			}
		}
		return null;
	}

	protected static StorageFile getCgpFile(StorageFile tableFile) throws SQLException {
		return tableFile.withExtension(cgpFileName);
	}

	/**
	 * For CDX and IDX, the byte at offset 0 of keyCols[exprLen] decides the layout. 82 or -127
	 * yield one SingleIndex; any other value lets IndexFactory build the list from the table's
	 * file type. MDX can yield several indexes. NDX and NTX yield one each, and the NTX index uses
	 * the collation named by the collationSequence property. Any other type returns null.
	 */
	protected static Index[] createIndexes(int idxType, DbfTable table, RandomFile[] keyCols, int exprLen, Options conn) throws SQLException {
		Index[] indexes = null;
		if (idxType == 101 || idxType == 102) {
			byte firstByte = (byte)keyCols[exprLen].read(0L);
			if (firstByte == 82 || firstByte == -127) {
				indexes = new Index[1];
				indexes[0] = new SingleIndex(keyCols, exprLen, (byte)0, null, (byte)1, conn, table.getCharset());
			} else {
				indexes = IndexFactory.create(keyCols, exprLen, table.fileType, conn, table.getCharset());
			}
		} else if (idxType == 103) {
			indexes = MdxIndex.createIndexes(keyCols, exprLen, conn, table.getCharset(), table.codePage);
		} else if (idxType == 105) {
			indexes = new Index[1];
			indexes[0] = new NdxIndex(keyCols, exprLen, conn, table.getCharset());
		} else if (idxType == 104) {
			indexes = new Index[1];
			indexes[0] = new NtxIndex(
					keyCols,
					exprLen,
					conn, table.getCharset(),
					Collations.forName(
						conn.properties==null ? null : conn.properties.getProperty("collationSequence")));
		}
		return indexes;
	}

	/**
	 * Returns null when the table has no index files, so callers must check before use. Otherwise
	 * the collected files are copied into an array for IndexBuild.
	 */
	protected final static IndexBuild buildIndex(DbfTable table, AliasMap sp,
			 boolean colFormatChanged, int indexType, int userSpecified, Options conn) throws SQLException {
		ObjectList files = new ObjectList();
		IndexFileCollector.collect(files, table, userSpecified, conn, false);
		if (files.size() == 0) {
			return null;
		}
		StorageFile[] indexFiles = new StorageFile[files.size()];
		files.copyInto(indexFiles);
		return new IndexBuild(table, sp, indexFiles, indexType, userSpecified, conn);
	}

	/**
	 * 根据指定的文件名、索引列和默认索引后缀确定索引文件名及类型，然后创建索引文件
	 */
	protected final static StorageFile createIndex(
			boolean primaryKey,
			DbfTable table,
			String cgpName,
			String fileName,
			boolean uniqueFlag,
			IndexColumn[] idxCols,
		    int indexType,
			int blockSize,
			Options conn) throws SQLException {
		// Name and type are settled first. With no fileName, a single-column index is named after
		// its column. A multi-column one is named after cgpName, with MDX when the default type is
		// MDX and CDX otherwise. For example, column AMOUNT under the default IDX becomes AMOUNT
		// plus "." and the mapped IDX extension, type 102. When the default suffix is
		// unrecognised, the Incremental Index value, default "IDX", is appended instead.
		String autoIdx = conn.getPropertyOrDefault("Incremental Index", "IDX");
		int idxType = getDefaultIndexSuffixType(conn);
		IndexTypeMap indexTypes = getIndexTypes(conn);
		// leaving this block early skips appending the default extension
		resolveFileName:
		{
			if (fileName == null) {
				if (idxCols.length == 1) {
					fileName = idxCols[0].getName(conn.charset);
					// A name counts value already having an extension only when it has at least five
					// characters and a dot fourth from the end, value in "name.idx". "a.b" gets an
					// extension appended.
					if (fileName.length() < 5 || fileName.charAt(fileName.length() - 4) != '.') {
						switch (idxType) {
						case Integer.MIN_VALUE:
							fileName += autoIdx;
							break resolveFileName;
						case 0:
							idxType = Integer.MIN_VALUE;
							break resolveFileName;
						case 101:
						case 102:
						case 103:
						case 104:
						case 105:
							break;
						default:
							idxType = 102;
							break;
						}
						fileName += "." + indexTypes.getExtension(idxType);
					}
				} else if (idxType == 103) {
					fileName = cgpName + "." + indexTypes.getExtension(103);
				} else {
					fileName = cgpName + "." + indexTypes.getExtension(101);
					idxType = 101;
				}
			} else {
				int dot = fileName.lastIndexOf('.');
				if (dot == fileName.length() - 4 && fileName.length() >= 5) {
					int extensionType = indexTypes.getType(fileName.substring(dot + 1));
					// An extension that maps to 0 or Integer.MIN_VALUE leaves idxType as the
					// default; the name itself is always kept as given.
					if (extensionType != idxType && extensionType != Integer.MIN_VALUE && extensionType != 0) {
						idxType = extensionType;
					}
				} else {
					switch (idxType) {
					case Integer.MIN_VALUE:
						fileName += autoIdx;
						break resolveFileName;
					case 0:
						idxType = Integer.MIN_VALUE;
						break resolveFileName;
					case 104:
					case 101:
					case 102:
					case 103:
						break;
					default:
						// Unrecognised default types become IDX and then fall through, so that, value
						// with NDX, a multi-column index switches to CDX.
						idxType = 102;
						// falls through
					case 105:
						if (idxCols.length > 1) {
							idxType = 101;
						}
						break;
					}
					fileName += "." + indexTypes.getExtension(idxType);
				}
			}
		}

		// When the type is still undetermined it is taken from the final extension, and NDX is
		// then treated value MDX.
		if (idxType == Integer.MIN_VALUE) {
			// A name with no dot, or one ending in a dot, passes null to getType.
			int dot = fileName.lastIndexOf('.');
			idxType = indexTypes.getType(dot>0 && dot+1<fileName.length() ? fileName.substring(dot + 1) : null);
			if (idxType == 105) {
				idxType = 103;
			}
		}

		StorageFile file = IndexFileCreator.create(idxType, primaryKey, table, cgpName, fileName, uniqueFlag, idxCols, indexType, blockSize, conn);
		return file;
	}

	/**
	* 主要完成三项功能：
	* 1、寻找需要删除的索引文件（根据文件路径和索引名）
	* 2、从存放索引的配置文件中移除相应的记录
	* 3、可能的话，清除相关表的DBC标志
	* @return　　被删除的索引文件数
	*/
	protected final static int dropIndex(boolean ifExists, DbfTable table, String cgpFile, String idxFile, ObjectList names, int blockSize, Options conn) throws SQLException {
		ObjectList files = new ObjectList(5);
		String indexFileName = idxFile;
		// With no file name, the names list decides. No names means every index file of the table
		// is collected for deletion, one name means "<name>.IDX", and several names mean the
		// compound "<cgpFile>.CDX".
		if (indexFileName == null) {
			if (names == null) {
				IndexFileCollector.collect(files, table, blockSize, conn, true);
			} else if (names.size() == 1) {
				indexFileName = (String)names.get(0) + ".IDX";
			} else {
				indexFileName = cgpFile + ".CDX";
			}
		} else if (indexFileName.length() < 5 || indexFileName.charAt(indexFileName.length() - 4) != '.') {
			if (names != null && names.size() != 1) {
				indexFileName += ".CDX";
			} else {
				indexFileName += ".IDX";
			}
		}
		// Only a single resolved file is checked for existence and removed from the CGP file;
		// collected files go straight to deletion.
		if (indexFileName != null) {
			StorageFile oldIndexFile = table.getDirectory().resolve(indexFileName);
			if (!oldIndexFile.exists()) {
				if (ifExists) {
					return 0;
				}
				throw Errors.create(
					"Failed to drop index from " +
					oldIndexFile + " because it doesn\'t exist.", 393216);
			}
			// A file named directly together with names, or several names, would mean removing
			// entries from a compound file, so it is refused after the existence check.
			if (names != null && (idxFile != null || names.size() != 1)) {
				throw Errors.create(
					"Now DBF can\'t remove one index name from a compound index file", 393216);
			}
			files.add(oldIndexFile);
			CgpFile.removeIndex(
				getCgpFile(table.getDirectory()), oldIndexFile, blockSize, conn.charset);
		}
		//remove files from disk
		for (int i = 0; i < files.size(); i++) {
			((StorageFile)
				files.get(i)).delete();
		}
		// The DBC flag is cleared only when the table has it and no CDX named after cgpFile
		// remains in the table's directory.
		if (table.hasDbcFlag() && !table.getDirectory().getFile(cgpFile, "cdx").isExistingFile()) {
			table.setDbcFlag(false);
		}
		return files.size();
	}

}
