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

import java.io.File;
import java.sql.SQLException;

/**
 * Cursor over a table's index rows, plus static helpers that read catalog tables and gather the
 * index files to open for a table.
 */
class DbfIndexLoader extends BaseCursor {

    private static final String IDS_TABLE = "ids";

    private static final String INDICES_TABLE = "INDICES";

    private static final String INDEX_FILES_FIELD = "INDEXFILES";

    /**
     * Opens the table itself, with no SqlContext and a fresh TableReference built from the table's
     * location.
     */
    private DbfIndexLoader(StorageFile table, int accessMode, int mode, Options connectionafullback, int offset, boolean canInit) throws SQLException {
        this(null, table, new TableReference(table.getLocation()), accessMode, mode, connectionafullback, offset, canInit);
    }

    protected DbfIndexLoader(SqlContext context, StorageFile table, TableReference meta, int accessMode, int mode, Options connectionafullback, int offset, boolean canInit) throws SQLException {
        super(CursorSourceFactory.createCursorSource(context, table.getLocation(), meta, accessMode, connectionafullback), meta.getHeader());
        this.shared = false;
        try {
            DbfTable xbase = DbfTable.openTable(mode, table, accessMode, connectionafullback);
            this.tableHolder.setTable(xbase);
            setupIndex(this, xbase, offset, accessMode, mode, connectionafullback, canInit);
        } catch (SQLException e) {
            ResourceCloser.close(this, -1);
            throw e;
        }
    }

    /**
     * Uses the table already reachable through the given source instead of opening one.
     */
    protected DbfIndexLoader(CursorSource source, TableReference meta, int accessMode, int mode, Options connectionafullback, int offset, boolean canInit) throws SQLException {
        super(source, meta.getHeader());
        this.shared = false;
        try {
            setupIndex(this, getIndex(), offset, accessMode, mode, connectionafullback, canInit);
        } catch (SQLException e) {
            ResourceCloser.close(this, -1);
            throw e;
        }
    }

    private static final void setupIndex(DbfIndexLoader tk, DbfTable xbase, int offset, int accessMode, int mode, Options connectionafullback, boolean canInit) throws SQLException {
        xbase.prepareIndexes(accessMode, connectionafullback);
        xbase.upgradeAccessMode(accessMode);
        xbase.ensureIndexes(canInit, accessMode, connectionafullback);
        // The table's source file name is copied only when the holder has none, so a name already
        // set is kept.
        if (tk.tableHolder.getFileName() == null && xbase.getSourceFileName() != null) {
            tk.tableHolder.setFileName(xbase.getSourceFileName());
        }
        tk.setStartOffset(offset);
    }

    protected DbfTable getIndex() throws SQLException {
        return (DbfTable) this.tableHolder.getTable();
    }

    @Override
    protected ObjectList readRecord(int offset, boolean autoExpand, String fileName) throws SQLException {
        // The fileName argument is not used; rows always come from the held table.
        return getIndex().getIndexRows(offset, autoExpand);
    }

    // Looks up the catalog entry of the table, then takes the column names from its "Field" entries.
    protected static final void applyFieldNames(ObjectList productsh, StorageFile table, StorageFile mi, int mode, Options connectionafullback) throws SQLException {
        if (table.exists()) {
            DbfIndexLoader tk = new DbfIndexLoader(table, 6, mode, connectionafullback, 1, false);
            try {
                DbfField _name = (DbfField) tk.getField("OBJECTID");
                DbfField _type = (DbfField) tk.getField("PARENTID");
                DbfField type = (DbfField) tk.getField("OBJECTTYPE");
                DbfField uri = (DbfField) tk.getField("OBJECTNAME");
                DbfField _property = (DbfField) tk.getField("PROPERTY");
                if (_name == null || _type == null || type == null ||
                        uri == null || _property == null) {
                    return;
                }

                // Stays -1 unless a matching "Table" entry is found; only a positive id is used
                // below.
                int _id = -1;
                for (tk.beforeFirst(); tk.skip(1L); ) {
                    if (!tk.isDeleted()) {
                        String ft = Converter.toStringValue(tk.getValue(type, 96, connectionafullback.charset), connectionafullback.charset);
                        // The type comparison is case-sensitive, and deleted records were skipped
                        // above.
                        if ("Table".equals(ft)) {
                            byte[] buf = Converter.toBytes(tk.getValue(_property, 96, connectionafullback.charset), connectionafullback.charset);
                            if (buf != null && buf.length > 15) {
                                // the file path of the table follows a 15-byte prefix
                                String _db = Converter.toStringValue(ByteUtil.copyUntil(buf, 15, buf.length - 15, (byte) 0), connectionafullback.charset);
                                // Stored paths may use backslashes; converting them lets the
                                // comparison below work where '/' is the separator.
                                if (File.separatorChar == '/') {
                                    _db = StringUtil.replace(_db, "\\", "/");
                                }
                                // Because && binds tighter than ||, an exact name match needs no
                                // directory check, while a suffix match also needs the same parent
                                // directory.
                                if (mi.getName().equalsIgnoreCase(_db) ||
                                        _db.toLowerCase().endsWith(mi.getName().
                                        toLowerCase()) &&
                                        mi.getParent().equals(table.getFile(_db, mi.getExtension()).getParent())) {
                                    _id = Converter.toInt(tk.getValue(_name, 96, connectionafullback.charset), connectionafullback.charset);
                                    // The first matching entry wins.
                                    break;
                                }
                            }
                        }
                    }
                }
                if (_id > 0) {
                    // Field entries are matched to columns by position, so the nth "Field" record
                    // of the table names column n.
                    int coli = 0;
                    for (tk.beforeFirst(); tk.skip(1L); ) {
                        if (!tk.isDeleted()) {
                            String ft = Converter.toStringValue(tk.getValue(type, 96, connectionafullback.charset), connectionafullback.charset);
                            if (!"Field".equals(ft)) {
                                continue;
                            }
                            if (_id == Converter.toInt(tk.getValue(_type, 96, connectionafullback.charset), connectionafullback.charset)) {
                                String pu = Converter.toStringValue(tk.getValue(uri, 96, connectionafullback.charset), connectionafullback.charset);
                                DbfColumn field = (DbfColumn) productsh.get(coli);
                                // An alias is kept only when the catalog name differs from the
                                // column name ignoring case. Columns without a matching entry keep
                                // their current alias.
                                if (field.getName().equalsIgnoreCase(pu)) {
                                    field.alias = null;
                                } else {
                                    field.alias = Converter.toBytes(pu, connectionafullback.charset);
                                }
                                ++coli;
                                // Stops once every column has been named, and extra entries are
                                // ignored.
                                if (coli >= productsh.size()) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } finally {
                ResourceCloser.close(tk, -1);
            }
        }
    }

    /**
     * Returns the text after the 15-byte prefix of the first "Table" entry whose name matches
     * ignoring case, up to the first zero byte. Returns null when the file or a needed column is
     * missing or nothing matches.
     */
    protected static final String findTableProperty(StorageFile table, String tableName, int mode, Options connectionafullback) throws SQLException {
        if (table.exists()) {
            DbfIndexLoader tk = new DbfIndexLoader(table, 6, mode, connectionafullback, 1, false);
            try {
                DbfField type = (DbfField) tk.getField("OBJECTTYPE");
                DbfField uri = (DbfField) tk.getField("OBJECTNAME");
                DbfField _property = (DbfField) tk.getField("PROPERTY");
                if (type == null || uri == null || _property == null) {
                    return null;
                }

                for (tk.beforeFirst(); tk.skip(1L); ) {
                    if (!tk.isDeleted()) {
                        String ft = Converter.toStringValue(tk.getValue(type, 96, connectionafullback.charset), connectionafullback.charset);
                        if ("Table".equals(ft)) {
                            String pu = Converter.toStringValue(tk.getValue(uri, 96, connectionafullback.charset), connectionafullback.charset);
                            if (tableName.equalsIgnoreCase(pu)) {
                                byte[] buf = Converter.toBytes(tk.getValue(_property, 96, connectionafullback.charset), connectionafullback.charset);
                                // Needs at least 17 bytes here, one more than applyFieldNames asks
                                // for.
                                if (buf != null && buf.length > 16) {
                                    return Converter.toStringValue(ByteUtil.copyUntil(buf, 15, buf.length - 15, (byte) 0), connectionafullback.charset);
                                }
                            }
                        }
                    }
                }
            } finally {
                ResourceCloser.close(tk, -1);
            }
        }
        return null;
    }

    /**
     * Falls back to the ids table without checking that it exists; callers test exists()
     * themselves.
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
     * Adds to v the index files to open for xbase. A file already in v is never added twice.
     */
    protected static final void addIndexFiles(ObjectList v, DbfTable xbase, int mode, Options connectionafullback, boolean canRemoveFirst) throws SQLException {
        // For database type 2 only the dcx file in the table's directory is used.
        if (xbase.getDatabaseType() == 2) {
            StorageFile di = xbase.getDirectory().getChild("dcx");
            if (di.exists() && (!v.contains(di))) {
                v.add(di);
            }
        } else {
            IndexTypeMap indexTypes = DBFIndex.getIndexTypes(connectionafullback);
            short incrIndexType = DBFIndex.getIncrementalIndexType(connectionafullback);
            StorageFile cgpFile = DBFIndex.getCgpFile(xbase.getDirectory());
            StorageFile mi = findIndicesTable(xbase.getDirectory());
            if (mi.exists()) {
                DbfIndexLoader tk = new DbfIndexLoader(mi, 6, mode, connectionafullback, 1, false);
                DbfField m = (DbfField) tk.getField(INDEX_FILES_FIELD);
                try {
                    if (m != null && com.valsalia.types.DataTypes.isCharacterType(m.getType())) {
                        for (tk.beforeFirst(); tk.skip(1L); ) {
                            if (!tk.isDeleted()) {
                                String s = Converter.toStringValue(tk.getValue(m, 96, connectionafullback.
                                        charset), connectionafullback.charset);
                                if (s == null || s.length() == 0) {
                                    continue;
                                }
                                // Names are resolved against the indices table, and entries whose file
                                // does not exist are skipped.
                                StorageFile indexFile = mi.resolve(s);
                                if (!indexFile.exists()) {
                                    continue;
                                }
                                if ((!v.contains(indexFile))) {
                                    v.add(indexFile);
                                }
                            }
                        }
                    }
                } finally {
                    // Closed before mi may be deleted below, so the table is no longer held open.
                    ResourceCloser.close(tk, -1);
                }

                // move the index list into the cgp file and drop the old table
                if (mi instanceof LocalFile &&
                        mi.exists() && mi.isWritable()) {
                    // The whole of v is written, including entries the caller placed there before
                    // this call. When mi is not a writable local file it is left in place and read
                    // again on later calls.
                    IndexListFile.write(v, cgpFile, mode, xbase.getSourceFileName());
                    mi.delete();
                }

            }

            int cgpIndexCount = 0;
            if (cgpFile.exists()) {
                // Appends the listed files to v and returns how many it read.
                cgpIndexCount = IndexListFile.read(v, cgpFile, mode, connectionafullback.charset);
                if (canRemoveFirst) {
                    v.add(cgpFile);
                }
            }

            // numbered index files such as name1, name01, name001
            if (incrIndexType != 0) {
                // In each scheme, a missing file ends the probe only while nothing has been added
                // yet. Once a file is found, later gaps are skipped. With base name orders:
                // orders1 and orders3 present, orders2 absent, gives both.
                int oldSize = v.size();
                for (int i = 1; i < 10; ++i) {
                    StorageFile indexFile = xbase.getDirectory().getFile(xbase.
                            getBaseName() + i,
                            indexTypes.getExtension(incrIndexType));
                    if (indexFile.exists()) {
                        if ((!v.contains(indexFile))) {
                            v.add(indexFile);
                        }
                    } else if (oldSize == v.size()) {
                        break;
                    }
                }
                // The zero-padded two-digit names are tried only when no single-digit name was
                // found.
                if (oldSize == v.size()) {
                    for (int i = 1; i < 10; ++i) {
                        StorageFile indexFile = xbase.getDirectory().getFile(xbase.getBaseName() +
                                "0" + i,
                                indexTypes.getExtension(incrIndexType));
                        if (indexFile.exists()) {
                            if (!v.contains(indexFile)) {
                                v.add(indexFile);
                            }
                        } else if (oldSize == v.size()) {
                            break;
                        }
                    }
                    if (oldSize != v.size()) {
                        // Continues with base + 11 up to base + 19, e.g. orders11; base + 10 is
                        // never probed.
                        for (int i = 11; i < 20; ++i) {
                            StorageFile indexFile = xbase.getDirectory().getFile(xbase.getBaseName() + i,
                                    indexTypes.getExtension(incrIndexType));
                            if (indexFile.exists()) {
                                if (!v.contains(indexFile)) {
                                    v.add(indexFile);
                                }
                            } else if (oldSize == v.size()) {
                                break;
                            }
                        }
                    }
                }
                // oldSize still holds the size from before the first scheme, so three-digit names
                // are tried only when neither earlier scheme added a file.
                if (oldSize == v.size()) {
                    for (int i = 1; i < 10; ++i) {
                        StorageFile indexFile = xbase.getDirectory().getFile(xbase.
                                getBaseName() + "00" + i,
                                indexTypes.getExtension(incrIndexType));
                        if (indexFile.exists()) {
                            if (!v.contains(indexFile)) {
                                v.add(indexFile);
                            }
                        } else if (oldSize == v.size()) {
                            break;
                        }
                    }
                    if (oldSize != v.size()) {
                        for (int i = 11; i < 20; ++i) {
                            StorageFile indexFile = xbase.getDirectory().getFile(xbase.getBaseName() + "0" + i,
                                    indexTypes.getExtension(incrIndexType));
                            if (indexFile.exists()) {
                                if (!v.contains(indexFile)) {
                                    v.add(indexFile);
                                }
                            } else if (oldSize == v.size()) {
                                break;
                            }
                        }
                    }
                }
            }

            // When a cgp list exists, the default index file is added only for a table with a
            // structural index.
            if (cgpIndexCount != 0 || cgpFile.exists()) {
                if (!xbase.hasStructuralIndex()) {
                    return;
                }
            }

            StorageFile indexFile = DBFIndex.findIndexFile(cgpFile, xbase.hasStructuralIndex(), indexTypes, mode);
            if (indexFile != null) {
                String iName = indexFile.getName();
                // If the default index file is already listed, it is taken out so that it ends up
                // last in v. The cgp file is then rewritten without it, or left deleted when
                // nothing else remains.
                for (int j = 0; j < v.size(); ++j) {
                    StorageFile di = (StorageFile) v.get(j);
                    if (iName.equalsIgnoreCase(di.getName()) &&
                            indexFile.getParent().equals(di.getParent())) {
                        v.remove(j);

                        if (cgpFile instanceof LocalFile &&
                                cgpFile.exists() && cgpFile.isWritable()) {
                            cgpFile.delete();
                            if (v.size() > 0) {
                                IndexListFile.write(v,
                                        cgpFile,
                                        mode,
                                        xbase.getSourceFileName());
                            }
                        }

                        break;
                    }
                }
                v.add(indexFile);
            }
        }
    }

    @Override
    protected Object getProperty(String key) throws SQLException {
        // The property key is passed straight to the table's auto-increment lookup.
        return getIndex().getAutoIncrement(key);
    }
}
