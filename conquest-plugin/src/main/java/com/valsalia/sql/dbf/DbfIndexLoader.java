/*
 * Gives a cursor over a DbfTable whose records come from the table's index rows, along with static
 * helpers that read catalog and index-list tables through that same cursor. Each constructor puts
 * a DbfTable in the table holder and then runs setupIndex, which prepares and ensures indexes and
 * sets the start offset; if that throws, the cursor is closed before the exception goes on. The
 * helpers open a short-lived loader on a table file, walk the non-deleted records with beforeFirst
 * and skip(1), and close the loader in a finally block. applyFieldNames sets column aliases from a
 * catalog, and findTableProperty returns the path stored for a named table. addIndexFiles gathers
 * a table's index files from a dcx file, an index list table, a cgp list file, numbered index
 * files and a default index file.
 */
package com.valsalia.sql.dbf;

import com.caigen.global.ByteUtil;
import com.caigen.global.Converter;
import com.caigen.global.ObjectList;
import com.caigen.global.StringUtil;
import com.valsalia.parser.TableReference;
import com.valsalia.io.Options;
import com.valsalia.storage.LocalFile;
import com.valsalia.storage.StorageFile;
import com.valsalia.sql.BaseCursor;
import com.valsalia.sql.CursorSource;
import com.valsalia.sql.IndexListFile;
import com.valsalia.sql.IndexTypeMap;
import com.valsalia.sql.ResourceCloser;
import com.valsalia.sql.SqlContext;
import com.valsalia.types.DataTypes;

import java.io.File;
import java.sql.SQLException;

/**
 * Every constructor sets shared to false, and readRecord answers each offset with the DbfTable's
 * index rows rather than raw records.
 */
class DbfIndexLoader extends BaseCursor {

    /**
     * Fallback name for the index list table, used only when INDICES_TABLE is not present in the
     * directory.
     */
    private static final String IDS_TABLE = "ids";

    private static final String INDICES_TABLE = "INDICES";

    /**
     * Character column of the index list table; each non-empty value is a path resolved against
     * that table's own location.
     */
    private static final String INDEX_FILES_FIELD = "INDEXFILES";

    /**
     * Opens the table itself, with no SqlContext and a fresh TableReference built from the table's
     * location.
     */
    private DbfIndexLoader(StorageFile table, int accessMode, int mode, Options options, int offset, boolean canInit) throws SQLException {
        // The static helpers below all open their tables through this constructor, each with
        // offset 1 and canInit false.
        this(null, table, new TableReference(table.getLocation()), accessMode, mode, options, offset, canInit);
    }

    protected DbfIndexLoader(SqlContext context, StorageFile table, TableReference meta, int accessMode, int mode, Options options, int offset, boolean canInit) throws SQLException {
        super(CursorSourceFactory.createCursorSource(context, table.getLocation(), meta, accessMode, options), meta.getHeader());
        this.shared = false;
        try {
            DbfTable xbase = DbfTable.openTable(mode, table, accessMode, options);
            // Stored before setupIndex so that getIndex, and through it readRecord, returns this
            // table.
            this.tableHolder.setTable(xbase);
            setupIndex(this, xbase, offset, accessMode, mode, options, canInit);
        } catch (SQLException e) {
            // The partly built cursor is closed before rethrowing, because the caller never
            // receives a reference to it and cannot close it.
            ResourceCloser.close(this, -1);
            throw e;
        }
    }

    /**
     * No table is opened here; setupIndex works on the DbfTable that getIndex finds in tableHolder
     * once the superclass constructor has run.
     */
    protected DbfIndexLoader(CursorSource source, TableReference meta, int accessMode, int mode, Options options, int offset, boolean canInit) throws SQLException {
        super(source, meta.getHeader());
        this.shared = false;
        try {
            setupIndex(this, getIndex(), offset, accessMode, mode, options, canInit);
        } catch (SQLException e) {
            ResourceCloser.close(this, -1);
            throw e;
        }
    }

    /**
     * The steps run in a fixed order: prepareIndexes, then upgradeAccessMode, then ensureIndexes
     * with canInit. The table's source file name is copied into the holder only when the holder
     * has none, so a name that is already set is never overwritten.
     */
    private static final void setupIndex(DbfIndexLoader loader, DbfTable xbase, int offset, int accessMode, int mode, Options options, boolean canInit) throws SQLException {
        xbase.prepareIndexes(accessMode, options);
        xbase.upgradeAccessMode(accessMode);
        xbase.ensureIndexes(canInit, accessMode, options);
        if (loader.tableHolder.getFileName() == null && xbase.getSourceFileName() != null) {
            loader.tableHolder.setFileName(xbase.getSourceFileName());
        }
        loader.setStartOffset(offset);
    }

    /**
     * The holder's table is cast, so a table that is not a DbfTable fails here with
     * ClassCastException.
     */
    protected DbfTable getIndex() throws SQLException {
        return (DbfTable) this.tableHolder.getTable();
    }

    @Override
    protected ObjectList readRecord(int offset, boolean autoExpand, String fileName) throws SQLException {
        // The fileName argument plays no part; rows depend only on offset and autoExpand.
        return getIndex().getIndexRows(offset, autoExpand);
    }

    // Looks up the catalog entry of the table, then takes the column names from its "Field" entries.
    protected static final void applyFieldNames(ObjectList columns, StorageFile catalog, StorageFile tableFile, int mode, Options options) throws SQLException {
        // A missing catalog leaves every column as it was.
        if (catalog.exists()) {
            DbfIndexLoader loader = new DbfIndexLoader(catalog, 6, mode, options, 1, false);
            try {
                DbfField objectId = (DbfField) loader.getField("OBJECTID");
                DbfField parentId = (DbfField) loader.getField("PARENTID");
                DbfField objectType = (DbfField) loader.getField("OBJECTTYPE");
                DbfField objectName = (DbfField) loader.getField("OBJECTNAME");
                DbfField property = (DbfField) loader.getField("PROPERTY");
                // A catalog lacking any one of these five columns returns at once, leaving all
                // aliases unchanged.
                if (objectId == null || parentId == null || objectType == null ||
                        objectName == null || property == null) {
                    return;
                }

                // Only a positive id passes the check after the first pass, so an OBJECTID of 0
                // counts the same as no match.
                int tableId = -1;
                // First pass: find the Table entry whose stored path matches tableFile, and keep
                // its OBJECTID.
                for (loader.beforeFirst(); loader.skip(1L); ) {
                    if (!loader.isDeleted()) {
                        String kind = Converter.toStringValue(loader.getValue(objectType, 96, options.charset), options.charset);
                        if ("Table".equals(kind)) {
                            byte[] buf = Converter.toBytes(loader.getValue(property, 96, options.charset), options.charset);
                            // Values of 15 bytes or fewer have nothing after the prefix and are
                            // skipped.
                            if (buf != null && buf.length > 15) {
                                // the file path of the table follows a 15-byte prefix
                                String path = Converter.toStringValue(ByteUtil.copyUntil(buf, 15, buf.length - 15, (byte) 0), options.charset);
                                // Backslashes in stored paths are turned into slashes only where
                                // the platform separator is '/', so the name and parent checks
                                // below can match there.
                                if (File.separatorChar == '/') {
                                    path = StringUtil.replace(path, "\\", "/");
                                }
                                // Matches when the whole path equals the table's file name, or
                                // when the path ends with that name and, resolved against the
                                // catalog, has the same parent as tableFile. Because && binds
                                // tighter than ||, the parent check applies only to the suffix
                                // case; names are compared ignoring case.
                                if (tableFile.getName().equalsIgnoreCase(path) ||
                                        path.toLowerCase().endsWith(tableFile.getName().
                                        toLowerCase()) &&
                                        tableFile.getParent().equals(catalog.getFile(path, tableFile.getExtension()).getParent())) {
                                    tableId = Converter.toInt(loader.getValue(objectId, 96, options.charset), options.charset);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Second pass: Field entries whose PARENTID equals tableId name the columns by
                // position, so the k-th such entry in record order goes to column k.
                if (tableId > 0) {
                    int columnIndex = 0;
                    for (loader.beforeFirst(); loader.skip(1L); ) {
                        if (!loader.isDeleted()) {
                            String kind = Converter.toStringValue(loader.getValue(objectType, 96, options.charset), options.charset);
                            if (!"Field".equals(kind)) {
                                continue;
                            }
                            if (tableId == Converter.toInt(loader.getValue(parentId, 96, options.charset), options.charset)) {
                                String name = Converter.toStringValue(loader.getValue(objectName, 96, options.charset), options.charset);
                                DbfColumn field = (DbfColumn) columns.get(columnIndex);
                                // A name that equals the column name apart from case clears the
                                // alias; any other name becomes the alias, encoded in the options
                                // charset.
                                if (field.getName().equalsIgnoreCase(name)) {
                                    field.alias = null;
                                } else {
                                    field.alias = Converter.toBytes(name, options.charset);
                                }
                                ++columnIndex;
                                // Stops once each column has been given a name, so surplus Field
                                // entries are ignored; if there are fewer entries than columns,
                                // the remaining columns keep their aliases.
                                if (columnIndex >= columns.size()) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } finally {
                // Runs on every exit, including the early return when catalog columns are missing.
                ResourceCloser.close(loader, -1);
            }
        }
    }

    /**
     * Scans Table entries for an OBJECTNAME equal to tableName ignoring case and returns the
     * property text after the 15-byte prefix. A match whose property is too short is passed over
     * and the scan goes on; null comes back when the catalog or its columns are missing or nothing
     * matches.
     */
    protected static final String findTableProperty(StorageFile catalog, String tableName, int mode, Options options) throws SQLException {
        if (catalog.exists()) {
            DbfIndexLoader loader = new DbfIndexLoader(catalog, 6, mode, options, 1, false);
            try {
                DbfField objectType = (DbfField) loader.getField("OBJECTTYPE");
                DbfField objectName = (DbfField) loader.getField("OBJECTNAME");
                DbfField property = (DbfField) loader.getField("PROPERTY");
                if (objectType == null || objectName == null || property == null) {
                    return null;
                }

                for (loader.beforeFirst(); loader.skip(1L); ) {
                    if (!loader.isDeleted()) {
                        String kind = Converter.toStringValue(loader.getValue(objectType, 96, options.charset), options.charset);
                        if ("Table".equals(kind)) {
                            String name = Converter.toStringValue(loader.getValue(objectName, 96, options.charset), options.charset);
                            if (tableName.equalsIgnoreCase(name)) {
                                byte[] buf = Converter.toBytes(loader.getValue(property, 96, options.charset), options.charset);
                                if (buf != null && buf.length > 16) {
                                    return Converter.toStringValue(ByteUtil.copyUntil(buf, 15, buf.length - 15, (byte) 0), options.charset);
                                }
                            }
                        }
                    }
                }
            } finally {
                ResourceCloser.close(loader, -1);
            }
        }
        return null;
    }

    /**
     * Returns the IDS_TABLE child whether or not it exists, so callers still test exists() before
     * using it.
     */
    private static final StorageFile findIndicesTable(StorageFile dir) throws SQLException {
        StorageFile indices = dir.getChild(INDICES_TABLE);
        if (indices.exists()) {
            return indices;
        } else {
            return dir.getChild(IDS_TABLE);
        }
    }

    /**
     * Adds to files the index files to open for xbase. A file already in files is never added twice.
     */
    protected static final void addIndexFiles(ObjectList files, DbfTable xbase, int mode, Options options, boolean canRemoveFirst) throws SQLException {
        // Database type 2 only looks for a dcx file in the table's directory; none of the list
        // files, numbered files or default index below are consulted.
        if (xbase.getDatabaseType() == 2) {
            StorageFile file = xbase.getDirectory().getChild("dcx");
            if (file.exists() && (!files.contains(file))) {
                files.add(file);
            }
        } else {
            IndexTypeMap indexTypes = DBFIndex.getIndexTypes(options);
            short incrIndexType = DBFIndex.getIncrementalIndexType(options);
            StorageFile cgpFile = DBFIndex.getCgpFile(xbase.getDirectory());
            StorageFile indices = findIndicesTable(xbase.getDirectory());
            if (indices.exists()) {
                DbfIndexLoader loader = new DbfIndexLoader(indices, 6, mode, options, 1, false);
                DbfField indexFilesField = (DbfField) loader.getField(INDEX_FILES_FIELD);
                try {
                    // A missing or non-character INDEXFILES column adds nothing, yet the table is
                    // still moved into the cgp file below.
                    if (indexFilesField != null && DataTypes.isCharacterType(indexFilesField.getType())) {
                        for (loader.beforeFirst(); loader.skip(1L); ) {
                            if (!loader.isDeleted()) {
                                String s = Converter.toStringValue(loader.getValue(indexFilesField, 96, options.
                                        charset), options.charset);
                                // Empty entries, and paths that do not resolve to an existing
                                // file, are skipped without error.
                                if (s == null || s.length() == 0) {
                                    continue;
                                }
                                StorageFile indexFile = indices.resolve(s);
                                if (!indexFile.exists()) {
                                    continue;
                                }
                                if ((!files.contains(indexFile))) {
                                    files.add(indexFile);
                                }
                            }
                        }
                    }
                } finally {
                    // Closed before indices may be deleted below, so the table is no longer held open.
                    ResourceCloser.close(loader, -1);
                }

                // move the index list into the cgp file and drop the old table
                if (indices instanceof LocalFile &&
                        indices.exists() && indices.isWritable()) {
                    // The whole of files is written, including entries the caller placed there before
                    // this call. When indices is not a writable local file it is left in place and read
                    // again on later calls.
                    IndexListFile.write(files, cgpFile, mode, xbase.getSourceFileName());
                    indices.delete();
                }

            }

            // Stays 0 when there is no cgp file.
            int cgpIndexCount = 0;
            if (cgpFile.exists()) {
                // Appends the listed files and returns how many it read.
                cgpIndexCount = IndexListFile.read(files, cgpFile, mode, options.charset);
                // With canRemoveFirst the cgp file itself is also appended to files.
                if (canRemoveFirst) {
                    files.add(cgpFile);
                }
            }

            // numbered index files such as name1, name01, name001
            if (incrIndexType != 0) {
                // oldSize is the count before probing. Each probe loop stops at the first missing
                // number only while it has added nothing, so once a file is found, later gaps are
                // stepped over. For example, name1 and name3 existing with name2 missing adds
                // both, but a missing name1 ends the loop at once.
                int oldSize = files.size();
                for (int i = 1; i < 10; ++i) {
                    StorageFile indexFile = xbase.getDirectory().getFile(xbase.
                            getBaseName() + i,
                            indexTypes.getExtension(incrIndexType));
                    if (indexFile.exists()) {
                        if ((!files.contains(indexFile))) {
                            files.add(indexFile);
                        }
                    } else if (oldSize == files.size()) {
                        break;
                    }
                }
                // Two-digit names are tried only when single-digit names added nothing: 01 to 09
                // first, then 11 to 19 only if some of those were found.
                if (oldSize == files.size()) {
                    for (int i = 1; i < 10; ++i) {
                        StorageFile indexFile = xbase.getDirectory().getFile(xbase.getBaseName() +
                                "0" + i,
                                indexTypes.getExtension(incrIndexType));
                        if (indexFile.exists()) {
                            if (!files.contains(indexFile)) {
                                files.add(indexFile);
                            }
                        } else if (oldSize == files.size()) {
                            break;
                        }
                    }
                    if (oldSize != files.size()) {
                        for (int i = 11; i < 20; ++i) {
                            StorageFile indexFile = xbase.getDirectory().getFile(xbase.getBaseName() + i,
                                    indexTypes.getExtension(incrIndexType));
                            if (indexFile.exists()) {
                                if (!files.contains(indexFile)) {
                                    files.add(indexFile);
                                }
                            } else if (oldSize == files.size()) {
                                break;
                            }
                        }
                    }
                }
                // Three-digit names follow the same pattern and run only when nothing has been
                // added yet. For a table named orders with orders001 and orders002 present, the
                // earlier probes add nothing, this loop adds both files, and then orders011 to
                // orders019 are probed.
                if (oldSize == files.size()) {
                    for (int i = 1; i < 10; ++i) {
                        StorageFile indexFile = xbase.getDirectory().getFile(xbase.
                                getBaseName() + "00" + i,
                                indexTypes.getExtension(incrIndexType));
                        if (indexFile.exists()) {
                            if (!files.contains(indexFile)) {
                                files.add(indexFile);
                            }
                        } else if (oldSize == files.size()) {
                            break;
                        }
                    }
                    if (oldSize != files.size()) {
                        for (int i = 11; i < 20; ++i) {
                            StorageFile indexFile = xbase.getDirectory().getFile(xbase.getBaseName() + "0" + i,
                                    indexTypes.getExtension(incrIndexType));
                            if (indexFile.exists()) {
                                if (!files.contains(indexFile)) {
                                    files.add(indexFile);
                                }
                            } else if (oldSize == files.size()) {
                                break;
                            }
                        }
                    }
                }
            }

            // With a cgp list in play, the default index file is looked up only for tables that
            // have a structural index.
            if (cgpIndexCount != 0 || cgpFile.exists()) {
                if (!xbase.hasStructuralIndex()) {
                    return;
                }
            }

            // A null result leaves files exactly as gathered above.
            StorageFile indexFile = DBFIndex.findIndexFile(cgpFile, xbase.hasStructuralIndex(), indexTypes, mode);
            if (indexFile != null) {
                String iName = indexFile.getName();
                // If the default index file is already listed, it is taken out so that it ends up
                // last in files. The cgp file is then rewritten without it, or left deleted when
                // nothing else remains.
                for (int j = 0; j < files.size(); ++j) {
                    StorageFile file = (StorageFile) files.get(j);
                    if (iName.equalsIgnoreCase(file.getName()) &&
                            indexFile.getParent().equals(file.getParent())) {
                        files.remove(j);

                        if (cgpFile instanceof LocalFile &&
                                cgpFile.exists() && cgpFile.isWritable()) {
                            cgpFile.delete();
                            if (files.size() > 0) {
                                IndexListFile.write(files,
                                        cgpFile,
                                        mode,
                                        xbase.getSourceFileName());
                            }
                        }

                        break;
                    }
                }
                files.add(indexFile);
            }
        }
    }

    @Override
    protected Object getProperty(String key) throws SQLException {
        // Every key is answered with the table's auto-increment value for that key.
        return getIndex().getAutoIncrement(key);
    }
}
