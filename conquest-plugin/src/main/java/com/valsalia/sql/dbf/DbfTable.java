/*
 * Reads and writes one fixed-record table file, together with an optional memo file, index files
 * and a long-name file, on top of the BaseTable engine. loadHeader parses the header and field
 * descriptors into DbfColumn objects, a blank record template and the memo file. Every later read
 * or write finds a record through recordOffset, which is headerLength + (n - 1) * recordSize.
 * Inserts, updates, deletes and recalls either write directly under table and record locks, or
 * stage a PendingChange that commitRecord or rollbackRecord later applies to the file, the indexes
 * and the change log. Static helpers create, truncate, pack and drop tables, reserving handles
 * through the shared handlePool, and lockStart, lockLength and lockTable choose byte-range lock
 * regions for each lock mode.
 */
package com.valsalia.sql.dbf;

import com.caigen.global.ByteCodec;
import com.caigen.global.Bytes;
import com.caigen.global.Constants;
import com.caigen.global.Convert;
import com.caigen.global.CharsetUtil;
import com.caigen.global.Errors;
import com.caigen.global.IntList;
import com.caigen.global.ObjectCodec;
import com.caigen.global.ObjectList;
import com.caigen.global.TextBuffer;
import com.caigen.global.TimeUtil;
import com.caigen.global.XmlNode;
import com.caigen.global.JsonValue;
import com.caigen.convert.TypeConverter;
import com.caigen.json.JsonCodec;
import com.caigen.json.JsonOptions;
import com.caigen.json.parse.JsonParser;
import com.caigen.msg.PropertyUtil;
import com.valsalia.query.QueryNode;
import com.valsalia.io.HandlePool;
import com.valsalia.io.RandomFile;
import com.valsalia.io.RangeLock;
import com.valsalia.io.Options;
import com.valsalia.io.TempFileNamer;
import com.valsalia.io.FileFactory;
import com.valsalia.io.LockModes;
import com.valsalia.global.SQLID;
import com.valsalia.sql.AliasMap;
import com.valsalia.sql.BaseTable;
import com.valsalia.sql.BatchValue;
import com.valsalia.sql.ChangeRecord;
import com.valsalia.sql.ColumnDefinition;
import com.valsalia.sql.Column;
import com.valsalia.sql.CompactIndex;
import com.valsalia.sql.ComputedColumn;
import com.valsalia.sql.Cursor;
import com.valsalia.sql.CursorSource;
import com.valsalia.sql.DataSource;
import com.valsalia.sql.ExpressionNode;
import com.valsalia.sql.FieldNameFile;
import com.valsalia.sql.FunctionNode;
import com.valsalia.sql.IndexDescriptor;
import com.valsalia.sql.IndexEntry;
import com.valsalia.sql.Index;
import com.valsalia.sql.IndexManager;
import com.valsalia.sql.IndexRegistry;
import com.valsalia.sql.Metadata;
import com.valsalia.sql.PendingChange;
import com.valsalia.sql.RecordBuffer;
import com.valsalia.sql.ResultCursor;
import com.valsalia.sql.ResultKeys;
import com.valsalia.sql.Row;
import com.valsalia.sql.RowIds;
import com.valsalia.sql.SimpleIndex;
import com.valsalia.sql.StatementContext;
import com.valsalia.sql.SqlStatement;
import com.valsalia.sql.TableHandle;
import com.valsalia.sql.TableStatement;
import com.valsalia.sql.TableCache;
import com.valsalia.sql.Transaction;
import com.valsalia.sql.common.Money;
import com.valsalia.sql.common.ColumnInfo;
import com.valsalia.storage.StorageFile;
import com.valsalia.engine.Evaluator;
import com.valsalia.engine.ExternalSorter;
import com.valsalia.util.DateCodec;
import com.valsalia.util.Encodings;
import com.valsalia.util.TextCodec;
import com.valsalia.xml.parse.XmlParser;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Keeps the parsed header and column layout in fields that loadHeader sets, and most instance
 * methods call checkOpen first because they need file to be open. recordCount caches header bytes
 * 4..7: refreshHeader reloads it and flushHeader writes it back. Methods that must see rows
 * appended by other sessions therefore call getRecordCountLocked(true, ...).
 */
class DbfTable extends BaseTable {

	/**
	 * A single pool serves every instance. Handles are keyed by handleKey(file, access mode), so
	 * openTable reuses a table that is already open, and the create methods reserve the key so
	 * they fail while the file is open elsewhere.
	 */
	private static transient HandlePool handlePool = new HandlePool(new DbfTableFactory());
	private RandomFile file = null;
	/**
	 * Raw header bytes: 32 bytes, or 68 (0x44) bytes in the extended layout when loadHeader
	 * detects it. Later writes rewrite only bytes 0..7, through flushHeader.
	 */
	private byte header[] = null;
	/**
	 * Blank record template of recordSize bytes, filled in loadHeader by calling blankField for
	 * each column; its first byte starts as a space.
	 */
	private byte recordBuf[] = null;
	/**
	 * Row over recordBuf whose first byte loadHeader sets to '*', the deletion mark. appendLocked
	 * writes it as the placeholder for a reserved slot, and setDeleted copies it in when
	 * clearDeleted is set.
	 */
	private Row rowBuffer = null;
	protected short codePage;
	/**
	 * Byte-range lock that acquireFoxproLock takes in lock mode 1024 and keeps while the table is
	 * open; releaseResources only drops the reference to it.
	 */
	protected RangeLock headerLock;
	/**
	 * Unsigned value of header byte 0. It selects field-flag parsing, the memo layout, the
	 * extended header and several encodings.
	 */
	protected short fileType;
	private short lastUpdateYear;
	private short lastUpdateMonth;
	private short lastUpdateDay;
	protected boolean hasExtendedHeader;

	/**
	 * Cached record count from header bytes 4..7. It can lag behind other writers until
	 * refreshHeader runs again.
	 */
	private long recordCount = 0L;
	private int recordSize = 0;
	/**
	 * Set in loadHeader to the number of loaded columns minus those whose isPhysical is true, and
	 * returned by getActiveRecordCount.
	 */
	private int activeRecordCount = 0;
	/**
	 * Taken from options.skipDeleteIndex. When true, commitRecord, rollbackRecord and setDeleted
	 * skip index updates for deletes (68) and recalls (-68).
	 */
	private boolean suppressEvents;

	/**
	 * Loaded columns in descriptor order; the trailing _NullFlags column is not included.
	 */
	private Column columns[];

	/**
	 * Access values passed as lock types; the static helpers open tables with LOCK_SHARED.
	 */
	protected static final int LOCK_NONE = 0;
	protected static final int LOCK_SHARED = 1;
	protected static final int LOCK_EXCLUSIVE = 2;

	/**
	 * 0 by default. It becomes 2 when bit 4 of header byte 28 is set and the table extension is
	 * not dbf, and 1 when the 263-byte area after the descriptors holds a name.
	 */
	private int memoType;

	/**
	 * Name read from the 263-byte area after the descriptor terminator. loadHeader resolves it as
	 * a sibling dbc file and applies long field names from it.
	 */
	private String memoFileName = null;

	/**
	 * Open memo file. It is null when the table has none, or when the file was missing and
	 * missingMemoMode 1 accepted that; writeMemoField then refuses any non-null memo value.
	 */
	private MemoFile memoFile = null;

	/**
	 * Bit 0 of header byte 28. It is also forced on for file type 0xF5, and setDbcFlag writes it
	 * back to the file.
	 */
	private boolean dbcFlag;

	/**
	 * Set when bit 2 of header byte 28 is set (types 0x30..0x32) or when type bit 0x80 is set
	 * (other types); loadHeader then opens or creates the memo file.
	 */
	private boolean hasMemo = false;

	/**
	 * Passed to MemoFile.openMemoTable: 1 for types 0x30..0x32 and 0xF5, 4 for type 0xE5, and 2
	 * for other types with bit 0x80 set.
	 */
	private int memoFlags = 0;

	/**
	 * Makes flushHeader write the update date only the first time it runs for this instance.
	 */
	private boolean needsHeaderInit = true;

	/**
	 * Full header size in bytes, including descriptors, terminator and trailing areas; record 1
	 * starts at this offset.
	 */
	private int headerLength = 0;
	/**
	 * Offset of the _NullFlags column inside a record. It stays 0 when the table has no such
	 * column, which is why the code tests it with > 0.
	 */
	private int nullFlagsOffset;
	/**
	 * Auto-increment columns collected by loadHeader, or null when the table has none. The insert
	 * and update paths read and advance each column's next value in the file.
	 */
	private DbfColumn indexedFields[] = null;

	/**
	 * Extension of the file holding long column names. createTableWithLayout writes it from
	 * realColumns, and loadHeader reads it when a marker column exists.
	 */
	private final static String DBN_NAME = "dbn";

	/**
	 * Record numbers map straight to file positions through recordOffset, so no translation is
	 * done.
	 */
	@Override
	protected final long resolveRecordNo(final long recno) throws SQLException {
		return recno;
	}

	/**
	 * Moves by offset and clamps at 0 from below: recno 3 with offset -5 gives 0. No upper bound
	 * is checked here.
	 */
	@Override
	protected final long offsetRecordNo(final ResultCursor cur, final long recno,
			final long offset) throws SQLException {
		final long result = recno + offset;
		return result < 0 ? 0 : result;
	}

	@Override
	protected HandlePool getPool() {
		return handlePool;
	}

	/**
	 * Drops every pooled handle, so tables opened afterwards are loaded again.
	 */
	protected static final void clearPool() {
		handlePool.clear();
	}

	/**
	 * Gets a shared or new table handle from the pool. When the handle can't be had within
	 * options.timeout the pool returns SQLID.TimeoutFlag instead of throwing, and that flag
	 * becomes an error naming the wait.
	 */
	protected static final DbfTable openTable(final int oldAccessMode,
			final StorageFile e, final int lockType, final Options options)
			throws SQLException {

		final String key = handleKey(e, oldAccessMode);
		final Object result = handlePool.acquire(key, oldAccessMode, e, lockType,
				options);
		if (result == SQLID.TimeoutFlag)
			throw Errors.create("Timeout Interrupted Exception: beyond "
					+ options.timeout + " msecs to open a table of "
					+ e.getName() + ".", 721152);
		return (DbfTable) result;
	}

	/**
	 * Releases the file, memo and index resources after the base close. The alias map is cleared
	 * in finally, so it is reset even when closing fails.
	 */
	@Override
	public void close() throws SQLException {
		try {
			super.close();
			releaseResources();
		} finally {
			setAliasMap((AliasMap) null);
		}
	}

	/**
	 * Maps the code-page byte of the header to a Java charset name; several ids share one charset.
	 * Unknown ids give null, and loadHeader then falls back to options.charset. Ids above 255
	 * throw, but loadHeader reads the id as an unsigned byte, so it always stays within 0..255 on
	 * that path.
	 */
	private static final String codePageName(final short id)
			throws SQLException {
		if (id > 255)
			throw Errors.create("DBF driver doesn't know what's the meaning of CodePageID "
					+ id
					+ ". Please email support@vendor.example a dbf sample file and tell him what's your local charset for support.",
					786688);
		String charset;
		switch (id) {
		case 1:
		case 9:
		case 11:
		case 13:
		case 15:
		case 17:
		case 21:
		case 23:
		case 24:
		case 25:
		case 27:
		case 30:
		case 33:
			charset = "Cp437";
			break;
		case 2:
		case 10:
		case 12:
		case 14:
		case 16:
		case 18:
		case 20:
		case 22:
		case 26:
		case 29:
		case 37:
			charset = "Cp850";
			break;
		case 3:
			charset = "Cp1252";
			break;
		case 4:
			charset = "MacSymbol";
			break;
		case 6:
		case 7:
		case 19:
		case 28:
		case 36:
		case 122:
			charset = "GBK";
			break;
		case 8:
		case 102:
			charset = "Cp865";
			break;
		case 31:
		case 34:
		case 35:
		case 100:
			charset = "Cp852";
			break;
		case 32:
		case 104:
			charset = "Cp895";
			break;
		case 38:
		case 101:
			charset = "Cp866";
			break;
		case 103:
			charset = "Cp861";
			break;
		case 105:
			charset = "Mazovia";
			break;
		case 106:
			charset = "Cp737";
			break;
		case 107:
			charset = "Cp857";
			break;
		case 108:
			charset = "Cp863";
			break;
		case 120:
			charset = "Big5_HKSCS";
			break;
		case 121:
			charset = "Cp949";
			break;
		case 123:
			charset = "MS932";
			break;
		case 124:
			charset = "Cp874";
			break;
		case 125:
			charset = "Cp1255";
			break;
		case 126:
			charset = "Cp1256";
			break;
		case 150:
			charset = "KOI8_R";
			break;
		case 151:
			charset = "MacCentralEurope";
			break;
		case 152:
			charset = "MacGreek";
			break;
		case 200:
			charset = "Cp1250";
			break;
		case 201:
			charset = "Cp1251";
			break;
		case 202:
			charset = "Cp1254";
			break;
		case 203:
			charset = "Cp1253";
			break;
		case 204:
			charset = "Cp1257";
			break;
		default:
			charset = null;
		}
		return charset;

	}

	/**
	 * Reverse mapping used when creating tables; null or unknown names give 0. Several aliases
	 * share one id, so a round trip through codePageName can return a different name for the same
	 * id: Cp950 gives 120, and 120 gives back Big5_HKSCS.
	 */
	protected final static short codePageId(final String charset) {
		if (charset == null)
			return 0;
		if (charset.equals("Cp437"))
			return 1;
		if (charset.equals("Cp850"))
			return 2;
		if (charset.equals("Cp1252"))
			return 3;
		if (charset.equals("MacSymbol"))
			return 4;
		if (charset.equals("Cp852"))
			return 100;
		if (charset.equals("Cp865"))
			return 102;
		if (charset.equals("Cp866"))
			return 101;
		if (charset.equals("Cp861"))
			return 103;
		if (charset.equals("Cp895"))
			return 104;
		if (charset.equals("Cp620") || charset.equals("Mazovia"))
			return 105;
		if (charset.equals("Cp737"))
			return 106;
		if (charset.equals("Cp857"))
			return 107;
		if (charset.equals("KOI8_R"))
			return 150;
		if (charset.equals("MacCentralEurope"))
			return 151;
		if (charset.equals("MacGreek"))
			return 152;

		if (charset.equals("Cp1250"))
			return 200;
		if (charset.equals("Cp1251"))
			return 201;
		if (charset.equals("Cp1254"))
			return 202;
		if (charset.equals("Cp1253"))
			return 203;
		if (charset.equals("Cp863"))
			return 108;
		if (charset.equals("Cp950") || charset.equals("BIG5")
				|| charset.equals("Big5_HKSCS"))
			return 120;
		if (charset.equals("Cp949"))
			return 121;
		if (charset.equals("GBK") || charset.equals("MS936")
				|| charset.equals("GB18030"))
			return 122;
		if (charset.equals("MS932"))
			return 123;
		if (charset.equals("Cp874") || charset.equals("MS874"))
			return 124;
		if (charset.equals("Cp1255"))
			return 125;
		if (charset.equals("Cp1256"))
			return 126;
		if (charset.equals("Cp1257"))
			return 204;
		return 0;
	}

	/**
	 * Stores the current date in header bytes 1..3 as the year minus 1900, the month and the day.
	 * For types 0x03 and 0x83 a year offset above 100 is reduced by 100, so an offset of 105 is
	 * stored as 5.
	 */
	private static final void writeUpdateDate(final byte[] header, final short fileType) {
		final Date date = Convert.toDate(TimeUtil.now());
		int updateYear = DateCodec.getYear(date) - 1900;
		if (updateYear > 100)
			switch (fileType) {
			case 0x03:
			case 0x83:
				updateYear -= 100;
			}
		header[1] = (byte) updateYear;
		header[2] = (byte) DateCodec.getMonth(date);
		header[3] = (byte) DateCodec.getDay(date);
	}

	/**
	 * Bits are numbered from the lowest bit of the first byte. For example, fldNo 10 tests byte
	 * offset + 1 with mask 1 << 2 = 4.
	 */
	private static final boolean isNullBitSet(final byte[] buf, final int offset,
			final int fldNo) {
		return (buf[offset + fldNo / 8] & 1 << fldNo % 8) != 0;
	}

	/**
	 * Sets or clears the bit that isNullBitSet reads, keeping the other bits of that byte.
	 */
	private static final void setNullBit(final byte[] buf, final int offset,
			final int fldNo, final boolean flag) {
		if (flag)
			buf[offset + fldNo / 8] |= 1 << fldNo % 8;
		else
			buf[offset + fldNo / 8] &= 0xff ^ 1 << fldNo % 8;
	}

	/**
	 * Blanks one column of a record image, at the record's offset plus the column's own offset.
	 */
	private static final boolean blankField(final byte[] buf, final int offset,
			final DbfColumn field) {
		return blankFieldBytes(buf, offset + field.offset, field.getLength(), field);
	}

	/**
	 * Writes the blank form for the column's type. It returns false for types it doesn't know, and
	 * writeRawValue turns that into an error when the value is null.
	 */
	private static final boolean blankFieldBytes(final byte[] bytes,
			final int offset, final int len, final DbfColumn field) {
		switch (field.type) {
		case 'M':
		case '0':
		case 'P':
		case 'G':
			// A 10-byte memo pointer is blanked with spaces, the same form writeMemoPointer uses
			// for text pointers.
			if (len == 10) {
				for (int i = offset; i < offset + len; i++)
					bytes[i] = ' ';
				break;
			}
			// other lengths are blanked with zeros
		case '1':
		case '@':
		case 'A':
		case 'B':
		case '2':
		case 'J':
		case 'I':
		case 'T':
		case 'X':
		case 'Y':
		case 'j':
			for (int i = offset; i < offset + len; i++)
				bytes[i] = 0;
			break;
		case 'C':
		case 'N':
		case 'L':
		case 'F':
		case 'D':
		case 'c':
		case 'n':
		case 'l':
		case 'f':
		case 'd':
			for (int i = offset; i < offset + len; i++)
				bytes[i] = ' ';
			break;
		case 'V':
		case 'Q':
			// LONGVARCHAR 'V' and 'Q' columns are blanked with spaces only. The others get spaces
			// plus a zero last byte, which getColumnValue reads as a stored length of 0, that is,
			// null.
			if (field.getSqlType() == Types.LONGVARCHAR) {
				for (int i = offset; i < offset + len; i++)
					bytes[i] = ' ';
				break;
			}
			for (int i = offset; i < offset + len - 1; i++)
				bytes[i] = ' ';
			bytes[offset + len - 1] = 0;
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Closes the data file, then the memo file, then the caches and indexes. state is 4 while this
	 * runs and 1 afterwards, even on failure. If closing the data file fails, file is still set to
	 * null before the exception leaves; errors from closing the memo file are ignored.
	 */
	private synchronized void releaseResources() throws SQLException {
		try {
			state = 4;
			if (headerLock != null) {
				headerLock = null;
			}
			if (file != null) {
				try {
					file.close();
				} finally {
					file = null;
				}
			}
			if (memoFile != null) {
				try {
					memoFile.close();
				} catch (final Exception e) {
				} finally {
					memoFile = null;
				}
			}
			closeCache();
			closeIndexes();
		}finally{
			state = 1;
		}
	}

	/**
	 * Closes and drops the index manager, ignoring close errors, before the base class closes its
	 * own index state.
	 */
	@Override
	protected void closeIndexes() {
		if (indexManager != null)
			try {
				indexManager.close();
			} catch (final Exception e) {
			} finally {
				indexManager = null;
			}
		super.closeIndexes();
	}

	/**
	 * Fixed header size before the field descriptors: 68 bytes in the extended layout, 32
	 * otherwise.
	 */
	private static int headerLength(final boolean ext) {
		return ext ? 68 : 32;
	}

	/**
	 * Size of one field descriptor: 48 bytes in the extended layout, 32 otherwise.
	 */
	private static int fieldDescLength(final boolean ext) {
		return ext ? 48 : 32;
	}

	/**
	 * Number of bytes for a field name at the start of a descriptor: 32 in the extended layout, 11
	 * otherwise.
	 */
	private static int fieldNameLength(final boolean ext) {
		return ext ? 32 : 11;
	}

	/**
	 * Reads one field descriptor into the given column.
	 */
	private static void readFieldDescriptor(final DbfColumn column, final byte buffer[],
			final int offset, final boolean ext, final short fileType) throws SQLException {
		// Columns start out nullable (1); only types 0x30..0x32 revise this further down, from the
		// flags byte.
		column.setNullability(1);
		// The name fills the first 11 or 32 bytes and ends at the first zero byte; the type letter
		// follows it.
		column.setName(Bytes.trimAt(buffer,
				offset, fieldNameLength(ext), (byte) 0));
		column.type = buffer[offset + fieldNameLength(ext)];
		column.setSqlType(DbfColumn.sqlTypeFor(column.type,
				ext, fileType));
		// Extended descriptors keep the length at byte 33 and the scale at byte 34. For '+'
		// columns they also keep the next auto-increment value at byte 42, with a step of 1.
		if (ext) {
			column.setLength(ByteCodec.toUnsigned(buffer[offset + 33]));
			column.setScale(ByteCodec.toUnsigned(buffer[offset + 34]));
			switch (column.getSqlType()) {
			case Types.DECIMAL:
			case Types.NUMERIC:
				// Decimal precision leaves out the point when there is a scale: length 10 with
				// scale 2 gives precision 9.
				if (column.getScale() > 0)
					column
							.setPrecision(column.getLength() - 1);
				else
					column.setPrecision(column.getLength());
				break;
			}
			switch (column.type) {
			case '+':
				column.setAutoIncrement(true);
				column.nextValue = ByteCodec.readInt(buffer,offset + 42, 4);
				column.step = 1;
				break;
			}
		} else
			switch (column.getSqlType()) {
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.CHAR:
			case Types.VARCHAR:
				// For character and binary lengths, type 3 reads one byte at 16. Other types read
				// two bytes at 16..17, so lengths above 255 fit. If that gives more than 1024, the
				// low byte alone is used instead, because writeFieldDescriptor stores a scale in
				// byte 17 for short fields.
				switch (fileType) {
				case 3:
					column.setLength(ByteCodec.toUnsigned(buffer[offset + 16]));
					break;

				default:
					column .setLength(ByteCodec.readInt(buffer,offset + 16, 2));
					if (column.getLength() > 1024)
						column .setLength(ByteCodec.toUnsigned(buffer[offset + 16]));
					break;
				}
				column.setScale(0);
				break;
			default:
				column.setLength(ByteCodec.toUnsigned(buffer[offset + 16]));
				column.setScale(ByteCodec.toUnsigned(buffer[offset + 17]));

				switch (column.getSqlType()) {
				case Types.DECIMAL:
				case Types.NUMERIC:
					if (column.getScale() > 0)
						column .setPrecision(column.getLength() - 1);
					else
						column.setPrecision(column.getLength());
					break;
				}
				break;
			}
		// Only types 0x30..0x32 have the flags byte at offset 18. A value of exactly 12 marks
		// auto-increment, with the next value at 19..22 and the step at 23. Otherwise bit value 2
		// means nullable, 1 means system (and hidden), and 4 means binary.
		if (!ext)
			switch (fileType) {
			case 0x30:
			case 0x31:
			case 0x32:
				if (buffer[offset + 18] == 12) {
					column.setAutoIncrement(true);
					column .nextValue = ByteCodec.readInt(buffer,offset + 19, 4);
					column.step = ByteCodec.toUnsigned(buffer[offset + 23]);
					column.binary = true;
				} else {
					column .nullable = (buffer[offset + 18] & 2) != 0;
					column .system = (buffer[offset + 18] & 1) != 0;
					if (column.system)
						column.setHidden(true);
					column .binary = (buffer[offset + 18] & 4) != 0;
				}
				column.setNullability(column.nullable ? 1 : 0);
				// 'Q' and 'V' columns are made nullable whatever the flags say, since
				// getColumnValue and writeFieldBytes use their null bit. The nullability recorded
				// just above keeps the flag's value.
				switch (column .type) {
				case 'Q':
				case 'V':
					column.nullable = true;
					break;
				}
				break;
			}

	}

	/**
	 * Encodes one descriptor into bytes, which the caller clears first; the name is cut to 11 or
	 * 32 bytes.
	 */
	private static void writeFieldDescriptor(final byte bytes[],
			final int offset, final DbfColumn column, final boolean ext,
			final boolean visualFoxPro, final boolean hasFieldFlags, final boolean hasMemo,
			final short fileType, final String charset) {
		// The name bytes are encoded in the table charset by nameBytes before being copied into
		// the descriptor.
		final byte data[] = column.nameBytes(charset);

		Bytes.copy(data, 0, bytes, offset,
				data.length > fieldNameLength(ext) ? fieldNameLength(ext) : data.length);

		bytes[offset + fieldNameLength(ext)] = column.type;
		// In the extended layout an auto-increment 'I' column is stored with type '+', and byte 42
		// is set to 1. Byte 42 is where readFieldDescriptor reads the 4-byte next value.
		if (ext) {

			if (column.isAutoIncrement()
					&& bytes[offset + fieldNameLength(ext)] == 'I') {
				bytes[offset + 32] = '+';
				bytes[offset + 42] = 1;
			}

			bytes[offset + 33] = (byte) column.getLength();
			bytes[offset + 34] = (byte) column.getScale();
		} else {

			// The field's offset within the record goes to bytes 12..15 only for types other than
			// 0x03 and 0x04, and only when visualFoxPro or hasMemo is set.
			if (fileType != 0x03 && fileType != 0x04)
				if (visualFoxPro || hasMemo)
					ByteCodec.writeInt(column.offset, bytes,
							offset + 12, 4);
			bytes[offset + 16] = (byte) column.getLength();
			// Lengths above 255 put their high byte at 17 in place of the scale, and
			// readFieldDescriptor reads that back as a two-byte length for character and binary
			// columns. For example, length 300 stores 44 at 16 and 1 at 17.
			if (column.getLength() > 255)
				bytes[offset + 17] = (byte) (column.getLength() >>> 8);
			else
				bytes[offset + 17] = (byte) column.getScale();

			// The flags byte is written only when the caller says the type has field flags; its
			// bit values match the ones readFieldDescriptor reads.
			if (hasFieldFlags) {
				int flags = 0;
				if (column.nullable)
					flags |= 2;
				if (column.system)
					flags |= 1;
				if (column.binary)
					flags |= 4;

				// Auto-increment adds 12 to the flags, stores the next value (at least 1) at
				// 19..22 and the step at 23. A step outside 1..254 becomes 1. The corrected next
				// value and step are also written back into the column object.
				if (column.isAutoIncrement()) {
					flags |= 0xc;
					if (column.nextValue <= 0)
						column.nextValue = 1;
					if (column.step <= 0 || column.step >= 255)
						column.step = 1;
					ByteCodec.writeInt(column.nextValue, bytes,
							offset + 19, 4);
					bytes[offset + 19 + 4] = (byte) column.step;
				}

				bytes[offset + 18] = (byte) flags;
			}
		}

	}

	/**
	 * Creates the table file and copies the whole stream into it from offset 0, without parsing
	 * any header. Returns 0 when the file exists and ifnotexists is set, and 1 otherwise. An
	 * existing file is refused unless its name starts with TMP and it is empty.
	 */
	protected final static int createFromStream(final boolean ifnotexists,
			final StorageFile e, final InputStream input,
			final int lockType, final Options options) throws SQLException {
		if (e.exists()) {
			if (!e.isFile())
				throw Errors.create(
						"Failed to create table "
								+ e
								+ " because there is a directory with the same name.",
						245760);
			else if (ifnotexists)
				return 0;
			else {
				if (!e.getName().startsWith("TMP")
						|| e.length() > 0)
					throw Errors.create(
							"Failed to create table " + e
									+ " because it exists.",
							786710);
			}
		}
		// The pool key is reserved so that the table can't be opened while it is being written;
		// the reservation is released in finally.
		final String key = handleKey(e, lockType);
		try {
			if (!handlePool.reserve(key, options.timeout))
				throw Errors.create("Failed to create table " + e
						+ " because it's open.", 4097);
			FileFactory.createFile(e, null, lockType, options);
			final RandomFile file = FileFactory.open(e, 0, lockType, options);
			try {
				file.writeStream(0, input);
			} finally {
				file.close();
			}
			return 1;
		} finally {
			handlePool.release(key);
		}
	}

	/**
	 * Memo block size, taken from the blockSize or BLOCKSIZE property, with a default of 64. For
	 * the listed types, a value up to 32 counts in 512-byte units and a negative value becomes 1,
	 * so 8 gives 4096. For other types a value below 64 counts in 64-byte units, so 10 gives 640.
	 * Short.parseShort throws for text that isn't a number.
	 */
	protected static short blockSizeFor(short fileType, final Options options) {
		short blockSize = 64;
		String value = options.getProperty("blockSize");
		if (value == null)
			value = options.getProperty("BLOCKSIZE");
		if (value != null) {
			blockSize = Short.parseShort(value, 10);
			switch (fileType) {
			case 0x02:
			case 0x30:
			case 0x31:
			case 0x32:
			case 0xF5:
			case 0xFB:
				if (blockSize < 0)
					blockSize = 1;
				else if (blockSize <= 32)
					blockSize *= 512;
				break;
			default:
				if (blockSize < 64)
					blockSize *= 64;
				break;
			}
		}
		return blockSize;
	}

	/**
	 * Chooses the file type from the versionNumber property: DB2K gives type 0x04 with the
	 * extended header, other text is parsed as hexadecimal ("30" gives 0x30), and a missing
	 * property also gives 0x30. Field names may be lower case unless allowLowerCaseFieldName is
	 * false.
	 */
	protected final static int createTable(final boolean ifnotexists,
			final StorageFile e, final ObjectList columns,
			final ObjectList realColumns, final int lockType, final Options options)
			throws SQLException {

		short fileType = 0x30;
		boolean extendedHeader = false;
		final String version = Options.getProperty(options.properties,
				"versionNumber", "Version Number");
		if (version != null)
			if (version.length() == 4 && "DB2K".equalsIgnoreCase(version)) {
				fileType = 0x04;
				extendedHeader = true;
			} else {
				fileType = Short.parseShort(version, 16);
			}
		final boolean fileNameLowerCase = PropertyUtil.getBoolean(options.properties,
				"allowLowerCaseFieldName", true);
		return createTableWithLayout(ifnotexists, e, columns,
				realColumns, fileNameLowerCase, fileType,
				blockSizeFor(fileType, options), codePageId(options.charset),
				extendedHeader, lockType, options);
	}

	/**
	 * Writes a new empty table: a zeroed placeholder header, one descriptor per column, an
	 * optional _NullFlags descriptor, the 0x0D terminator, optional 263-byte and array-type areas,
	 * and finally the real header. Returns the number of files written: 1 for the table, plus 1
	 * for a memo file and 1 for the long-name file when they are created. Column definitions that
	 * aren't DbfColumn are converted and replace their entries in the columns list.
	 */
	protected final static int createTableWithLayout(final boolean ifnotexists,
			final StorageFile e, final ObjectList columns,
			final ObjectList realColumns, final boolean fileNameLowerCase,
			short fileType, final short blockSize, final short codePageID,
			final boolean extendedHeader, final int lockType, final Options options)
			throws SQLException {

		// Same existence rule as createFromStream: a directory fails, ifnotexists returns 0, and
		// only an empty file whose name starts with TMP may be overwritten.
		if (e.exists())
			if (!e.isFile())
				throw Errors.create(
						"Failed to create table "
								+ e
								+ " because there is a directory with the same name.",
						245760);
			else if (ifnotexists)
				return 0;
			else {
				if (!e.getName().startsWith("TMP")
						|| e.length() > 0)
					throw Errors.create(
							"Failed to create table " + e
									+ " because it exists.",
							786710);
			}
		final String key = handleKey(e, lockType);
		try {
			if (!handlePool.reserve(key, options.timeout))
				throw Errors.create("Failed to create table " + e
						+ " because it's open.", 4097);

			boolean hasMemo = false;
			boolean visualFoxPro = false;
			boolean hasFieldFlags = false;

			boolean hasMemoField = false;

			// Any memo column means the layout needs a memo file.
			for (int i = 0; i < columns.size(); i++)
				if (((Column) columns.get(i)).isMemo()) {
					hasMemoField = true;
					break;
				}

			// pick the variant of the file type that matches the presence of memo columns
			switch (fileType) {
			// For example, type 3 with a memo column becomes 131 (0x83), and type 131 without one
			// becomes 3.
			case 3:
				if (hasMemoField)
					fileType = 131;
				break;
			case 4:
				if (hasMemoField) {
					if (extendedHeader) {
						fileType = 140;
						break;
					}
					fileType = 139;
				}
				break;
			case 67:
				if (hasMemoField)
					fileType = 179;
				break;
			case 99:
			case 142:
				if (hasMemoField)
					fileType = 203;
				break;
			case 123:
			case 139:
				if (!hasMemoField)
					fileType = 4;
				break;
			case 131:
			case 229:
			case 245:
				if (!hasMemoField)
					fileType = 3;
				break;
			case 179:
				if (!hasMemoField)
					fileType = 67;
				break;
			case 203:
				if (!hasMemoField)
					fileType = 142;
				break;
			default:
				break;
			}

			// The visualFoxPro cases fall through and also set hasFieldFlags. hasMemo depends on
			// the type alone, not on whether memo columns exist, and is passed to DbfColumn.define
			// and writeFieldDescriptor.
			switch (fileType) {
			case 0x30:
			case 0x31:
			case 0x32:
			case 0xf5:
				visualFoxPro = true;
			case 0x02:
			case 0xFB:
				hasFieldFlags = true;
				break;
			case 0x03:
			case 0x83:
				hasMemo = true;
				break;
			case 0x4:
			case 0x43:
			case 0x63:
			case 0x7B:
			case 0x8b:
			case 0x8C:
			case 0x8E:
			case 0xB3:
			case 0xCB:
				hasMemo = true;
				break;
			case 0x05:
				hasMemo = true;
				break;
			default:
				break;
			}

			boolean hasArrayField = false;

			FileFactory.createFile(e, null, lockType, options);

			// The header is written as zeros first and rewritten at the end, once the total length
			// and record size are known.
			final RandomFile file = FileFactory.open(e, 0, lockType, options);
			final byte[] bytes = new byte[headerLength(extendedHeader)];
			file.write(0L, bytes, 0, headerLength(extendedHeader));
			int offset = headerLength(extendedHeader);
			// Byte 0 of each record holds the deletion mark, so the first field starts at offset
			// 1.
			int iRealColumnStartOffset = 1;
			int nullableColumnsCount = 0;
			for (int i = 0; i < columns.size(); i++) {

				Bytes.clear(bytes, 0,
						fieldDescLength(extendedHeader));
				final Object column = columns.get(i);
				DbfColumn dbfColumn;

				if (column instanceof DbfColumn) {
					dbfColumn = (DbfColumn) column;
					dbfColumn.setIndex(i);
					dbfColumn.offset = iRealColumnStartOffset;
				} else {
					final ColumnDefinition col = (ColumnDefinition) column;
					dbfColumn = new DbfColumn(i,
							iRealColumnStartOffset);
					DbfColumn.define(dbfColumn, col,
							extendedHeader, visualFoxPro, hasMemo, fileNameLowerCase,
							options.charset);
					columns.set(i, dbfColumn);
				}

				// Every nullable column is counted toward the _NullFlags size; when the type has
				// field flags, the column is also flagged nullable in its descriptor.
				if (dbfColumn.getNullability() == 1 || dbfColumn.nullable) {
					nullableColumnsCount++;
					if (hasFieldFlags)
						dbfColumn.nullable = true;
				}
				// When realColumns is given, the last column is made a system binary column.
				if (realColumns != null && i == columns.size() - 1) {
					dbfColumn.system = true;
					dbfColumn.binary = true;
				}
				iRealColumnStartOffset += dbfColumn.getLength();

				writeFieldDescriptor(bytes, 0, dbfColumn, extendedHeader,
						visualFoxPro, hasFieldFlags, hasMemo,
						fileType, options.charset);

				file.write(offset, bytes, 0, fieldDescLength(extendedHeader));

				offset += fieldDescLength(extendedHeader);
				hasArrayField |= dbfColumn.getSqlType() == Types.ARRAY;
			}
			int size = columns.size();
			// _NullFlags holds one bit per nullable column, so 9 nullable columns give (9 - 1) / 8
			// + 1 = 2 bytes. Type 0xF5 gets no such column.
			if (nullableColumnsCount > 0 && visualFoxPro && fileType != 0xf5) {
				// a "_NullFlags" column holds the null bits of all nullable columns
				Bytes.clear(bytes, 0,
						fieldDescLength(extendedHeader));
				final DbfColumn dbfColumn = new DbfColumn(size,
						iRealColumnStartOffset);
				dbfColumn.setName("_NullFlags");
				dbfColumn.type = '0';
				dbfColumn.setLength((nullableColumnsCount - 1) / 8 + 1);
				dbfColumn.system = true;
				dbfColumn.setHidden(true);
				dbfColumn.binary = true;
				iRealColumnStartOffset += dbfColumn.getLength();
				writeFieldDescriptor(bytes, 0, dbfColumn,
						extendedHeader, visualFoxPro, hasFieldFlags,
						hasMemo, fileType, options.charset);
				file.write(offset, bytes, 0,
						fieldDescLength(extendedHeader));
				offset += fieldDescLength(extendedHeader);
				size++;
			}

			// 0x0D ends the descriptor array. loadHeader computes the field count from the header
			// length and stops early only at an empty descriptor.
			file.writeByte(offset, 0xD);
			offset++;

			// The 263-byte area holds the database path when there is one, and zeros otherwise;
			// loadHeader takes a non-zero first byte there as memoFileName.
			if (visualFoxPro) {
				final byte[] data = new byte[263];
				if (e.getDatabase() != null) {
					Bytes.copyInto(CharsetUtil.encode(e.getDatabase().getPath(),
							options.charset), data, 0);
				}
				file.writeAll(offset, data);
				offset += data.length;
			}

			// The element types of ARRAY columns are serialized in column order, followed by their
			// byte count as a 4-byte big-endian int, which loadHeader reads from headerLength - 4.
			if (hasArrayField) {
				final ObjectCodec arrayTypes = new ObjectCodec();
				for (int i = 0; i < columns.size(); i++) {
					final DbfColumn column = (DbfColumn) columns.get(i);
					if (column.getSqlType() == Types.ARRAY)
						arrayTypes.write(column.getElementType());
				}
				file.write(offset, arrayTypes.getBuffer(), 0, arrayTypes
						.size());
				offset += arrayTypes.size();
				file.writeIntBE(offset, arrayTypes
						.size());
				offset += 4;
			}

			final int length = offset;

			// Types 0x30..0x32 mark memo presence in header byte 28 rather than with type bit
			// 0x80.
			switch (fileType) {
			case 0x30:
			case 0x31:
			case 0x32:
				break;
			default:
				if (hasMemoField)
					fileType |= 0x80;
				break;
			}

			Bytes.clearAll(bytes);
			bytes[0] = (byte) fileType;
			writeUpdateDate(bytes, fileType);
			// A size above 65535 leaves the two-byte field at zero and stores four bytes at 12
			// (header length) or at 16 (record size). loadHeader falls back to those fields when
			// the two-byte field is zero.
			if (length > 65535)
				ByteCodec.putInt(length, bytes, 12, 4);
			else
				ByteCodec.putShort((short) length, bytes, 8);
			if (iRealColumnStartOffset > 65535)
				ByteCodec.putInt(iRealColumnStartOffset,
						bytes, 16, 4);
			else
				ByteCodec.putShort((short) iRealColumnStartOffset, bytes, 10);

			byte fileFlag = 0;
			switch (fileType) {
			case 0x30:
			case 0x31:
			case 0x32:
				if (hasMemoField)
					fileFlag |= 2;
				bytes[28] = fileFlag;
				break;
			}
			// The code page goes to byte 29. In the extended layout, bytes 32..39 get an 8-byte
			// signature, which satisfies loadHeader's test for zero-terminated text followed by
			// zeros up to byte 63.
			bytes[29] = (byte) codePageID;
			if (extendedHeader) {
				bytes[32] = (byte) 'D';
				bytes[33] = (byte) 'B';
				bytes[34] = (byte) 'W';
				bytes[35] = (byte) 'I';
				bytes[36] = (byte) 'N';
				bytes[37] = (byte) 'U';
				bytes[38] = (byte) 'S';
				bytes[39] = (byte) '0';
			}

			file.write(0, bytes, 0, headerLength(extendedHeader));

			file.close();

			int result = 1;
			// The memo extension follows the type: fpt for 0x30..0x32 and 0xF5, smt for 0xE5, and
			// dbt otherwise. Its header comes from MemoFile.createHeader with the chosen block
			// size.
			if (hasMemoField) {

				StorageFile memoPath;
				switch (fileType) {
				case 0x30:
				case 0x31:
				case 0x32:
				case 0xF5:
					memoPath = e.withExtension("fpt");
					break;
				case 0xE5:
					memoPath = e.withExtension("smt");
					break;

				default:
					memoPath = e.withExtension("dbt");
				}
				FileFactory.createFile(
						memoPath,
						MemoFile.createHeader(null, e.getName(), fileType,
								blockSize, options.charset), lockType,
						options);
				result++;
			}

			// When given, realColumns are written to the dbn long-name file.
			if (realColumns != null) {
				FieldNameFile.write(e.withExtension(DBN_NAME), realColumns, lockType);
				result++;
			}
			return result;
		} finally {
			handlePool.release(key);
		}
	}

	/**
	 * Decodes one column from a row image. Kind 2 columns go through readColumnValue and kind 4
	 * columns are computed; all others are read from the fixed field, where a set null bit in
	 * _NullFlags gives null before any decoding.
	 */
	@Override
	protected Object getColumnValue(final Object src, final Column op,
                                    final int locale, final String charset) throws SQLException {
		final Row row = (Row) src;
		final Column column = op.getBase();

		checkOpen();
		Object value;
		switch (column.getKind()) {
		case 2:
			value = readColumnValue(row.getBytes(), 0, (DbfColumn) column, true,
					locale, charset);
			break;
		case 4:
			value = computeValue(row, (ComputedColumn) column);
			break;
		default: {
			final DbfColumn myCol = (DbfColumn) column;
			final int offset = 0;
			final byte[] buf = row.getBytes();
			// In type 0x32 'V' and 'Q' columns, a set null bit means the last byte holds the value
			// length. A length of 0 gives null, a length at or beyond the field gives the first
			// len - 1 bytes as text, and a smaller length n gives the first n bytes; for example,
			// field 10 with last byte 4 gives 4 bytes. Without the bit, the whole field is
			// returned as bytes.
			if (fileType == 0x32 && (myCol.type == 'V' || myCol.type == 'Q')) {
				// the last byte holds the stored length when the null bit is set
				int len = column.getLength();
				int pos;

				if (isNullBitSet(buf, offset + nullFlagsOffset,
						myCol.nullBit)) {
					pos = offset + myCol.offset;

					final short tempLen = ByteCodec.toUnsigned(buf[pos + len - 1]);
					if (tempLen == 0) {
						return null;
					}
					if (tempLen >= len) {
						return TextCodec.decode(buf, pos, len - 1,
								(byte) 32, locale);
					}
					len = tempLen;

				} else {
					pos = offset + myCol.offset;
				}
				return Bytes.subArray(buf, pos, len);
			}
			if (myCol.nullable && nullFlagsOffset > 0
					&& isNullBitSet(buf, offset + nullFlagsOffset,
							myCol.nullBit))
				return null;
			value = readTypedValue(buf, offset, myCol,
					hasExtendedHeader, nullFlagsOffset > 0, locale, charset);
			break;
		}
		}
		// VARCHAR and LONGVARCHAR values are converted to strings in the table charset only when
		// the caller passed no charset.
		switch (column.getSqlType()) {
		case Types.LONGVARCHAR:
		case Types.VARCHAR:
			if (tableCharset != null && charset == null)
				value = Convert.asString(value, tableCharset != null ? tableCharset : charset);
			break;
		default:
			break;
		}
		return value;
	}

	/**
	 * With autoTypeConvert, raw memo bytes become the column's object type, and values already of
	 * that type pass through. JAVA_OBJECT and BLOB (except in type 0x32 files) become blobs. XML is
	 * parsed strictly first and leniently on failure.
	 */
	private final Object readColumnValue(final byte buf[], final int offset,
                                         final DbfColumn myCol, final boolean autoTypeConvert, final int locale, final String charset)
			throws SQLException {
		// Conversion happens only when readColumnRaw returned a byte array; memo values the memo
		// file already decoded keep their type. 1132 is parsed as JSON text and 1133 is decoded
		// with JsonCodec, while JAVA_OBJECT, and BLOB outside type 0x32, reach Convert.toBlob at
		// the end.
		Object value = readColumnRaw(buf, offset, myCol, locale, charset);
		if (autoTypeConvert && value instanceof byte[]) {
			switch (myCol.getSqlType()) {
			case 1132:
				if (value instanceof JsonValue)
					return value;
				return JsonParser.parse(Convert.asString(value,
						charset), false, false);
			case 1133:
				if (value instanceof JsonValue)
					return value;
				return JsonCodec.decode(Convert.toBytes(value,
						charset), JsonOptions.defaults());
			case Types.JAVA_OBJECT:
				break;
			case Types.ARRAY:
				if (value instanceof Object[])
					return value;
				return ObjectCodec.readObject(Convert.toBytes(value,
						charset));
			case Types.BLOB:
				if (fileType == 0x32)
					return value;
				break;
			case Types.SQLXML:
				if (value instanceof XmlNode)
					return value;
				value = Convert.asString(value, charset);
				try {
					return XmlParser.parse((String) value);
				} catch (final SQLException e) {
					return XmlParser.parseLenient((String) value);
				}
			default:
				return value;
			}
			return Convert.toBlob(value);
		}
		return value;
	}

	/**
	 * Reads a memo column without type conversion.
	 */
	private final Object readColumnRaw(final byte buf[], final int offset,
                                       final DbfColumn myCol, final int locale, final String charset) throws SQLException {
		// 'V' columns keep short values inline. A field of all spaces is null. The last 2 bytes
		// hold the length, and a length below field length - 2 is decoded from the field itself.
		// Longer values keep the first field length - 6 bytes inline and the rest in the memo
		// file, at the position stored in the 4 bytes before the length. With a 20-byte field and
		// length 30, 14 bytes come from the record and 16 from the memo.
		if (myCol.type == 'V') {

			if (TextCodec.isFilledWith(buf, offset + myCol.offset,
					myCol.getLength(), (byte) 32)) {
				return null;
			}
			final int sLen = ByteCodec.readInt(buf,offset + myCol.offset
					+ myCol.getLength() - 2, 2);
			if (sLen < myCol.getLength() - 2) {
				return TextCodec.decode(buf, offset + myCol.offset, sLen,
						(byte) 32, locale);
			}
			final int offsetmemo = ByteCodec.readInt(buf,offset + myCol.offset
					+ myCol.getLength() - 6, 4);
			final Object value = memoFile
					.read(myCol, offsetmemo, sLen
							- (myCol.getLength() - 6), charset);
			// Memo results that aren't byte arrays are returned as the memo file gave them.
			if (!(value instanceof byte[]))
				return value;
			final byte[] val = (byte[]) value;
			final byte[] b = new byte[myCol.getLength() - 6
					+ (val == null ? 0 : val.length)];
			System.arraycopy(buf, offset + myCol.offset, b, 0,
					myCol.getLength() - 6);
			if (val != null)
				System.arraycopy(val, 0, b, myCol.getLength() - 6,
						val.length);
			return Bytes.trimTrailing(b, (byte) 32);
		}
		// For other memo columns, a set null bit or a missing memo file gives null.
		if (myCol.nullable && nullFlagsOffset > 0 && isNullBitSet(buf,
				offset + nullFlagsOffset, myCol.nullBit) || memoFile == null)
			return null;
		final int pos = offset + myCol.offset;
		int blob_offset;
		int blob_len;

		// A 10-byte field whose second byte is 0 and whose first byte is 0..8 is a binary pointer.
		// A first byte of 0 means empty; otherwise the length is at +2 and the position at +6. Any
		// other field is passed through readMemoLength for the position, with Integer.MAX_VALUE as
		// the length.
		if (myCol.getLength() == 10 && buf[pos + 1] == 0
				&& buf[pos] >= 0 && buf[pos] <= 8) {
			if (buf[pos] == 0)
				return null;

			blob_offset = ByteCodec.readInt(buf,pos + 6, 4);
			blob_len = ByteCodec.readInt(buf,pos + 2, 4);
			if (blob_offset <= 0 || blob_len <= 0)
				return null;
		} else {
			blob_offset = readMemoLength(buf, pos, myCol.getLength());
			blob_len = Integer.MAX_VALUE;
		}

		return memoFile.read(myCol, blob_offset, blob_len, charset);
	}

	/**
	 * Returns the memo position stored in a field. A 10-byte field holds either the binary pointer
	 * form (first byte 1..8, second byte 0), with the position at +6, or text that Convert.toInt
	 * converts. Other lengths hold the position as a binary integer over the whole field.
	 */
	private final static int readMemoLength(final byte buf[], final int pos,
			final int len) throws SQLException {
		switch (len) {
		case 10:
			if (buf[pos + 1] == 0 && buf[pos] > 0
					&& buf[pos] <= 8)
				return ByteCodec.readInt(buf,pos + 6, 4);
			else {
				return Convert.toInt(Bytes.subArray(buf, pos, len), null);
			}
		default:
			return ByteCodec.readInt(buf,pos, len);
		}
	}

	/**
	 * Stores the memo position that writeMemo returned into the record field. A 10-byte field in a
	 * memo file of kind 0x04 gets the binary form readColumnRaw reads: marker byte 8, a zero byte,
	 * the encoded length at +2 and the position at +6, with the value encoded again just to
	 * measure it. When memoSize is 0, the marker and both numbers are 0 instead. Other 10-byte
	 * fields get the position as right-aligned decimal text, so 42 becomes eight spaces then "42".
	 * Other lengths store it as a binary integer.
	 */
	private final static void writeMemoPointer(final MemoFile memo,
			int memoSize, final DbfColumn column, final Object value, final byte[] buf,
			int offset, final int len, final String charset)
			throws SQLException {

		switch (len) {
		case 10:
			if (memo.table.getKind() == 0x04) {
				int newlen;
				if (memoSize > 0) {
					buf[offset] = 8;

					final byte b[] = encodeValue(column, value, charset);
					newlen = b == null ? 0 : b.length;
				} else {
					buf[offset] = 0;
					newlen = 0;
					memoSize = 0;
				}
				buf[offset + 1] = 0;
				ByteCodec.writeInt(memoSize, buf,
						offset + 6, 4);
				ByteCodec.writeInt(newlen, buf,
						offset + 2, 4);
			} else {
				final byte[] a = CharsetUtil.encode(memoSize + "",
						charset);

				for (int i = 0; i < 10 - a.length; i++)
					buf[offset++] = (byte) ' ';
				for (int i = 0; i < a.length; i++)
					buf[offset++] = a[i];
			}
			break;

		default:
			ByteCodec.writeInt(memoSize, buf, offset, len);

			break;
		}

	}

	/**
	 * Clears the memo reference in one field and reports whether anything changed, so
	 * migrateMemoFields rewrites only the records that changed. For 'V' only the 4-byte pointer of
	 * a value longer than the inline part is cleared. For other types the whole field is zeroed
	 * when readMemoLength gives a position above 0.
	 */
	private final static boolean clearNullValue(final byte buf[], final int offset,
			final DbfColumn column) throws SQLException {
		if (column.type == 'V') {
			if (TextCodec.isFilledWith(buf, offset + column.offset,
					column.getLength(), (byte) 32)) {
				return false;
			}
			// the stored length is kept in the last two bytes
			final int sLen = ByteCodec.readInt(buf,offset + column.offset
					+ column.getLength() - 2, 2);
			if (sLen < column.getLength() - 2) {
				return false;
			}

			if (ByteCodec.readInt(buf,offset + column.offset
					+ column.getLength() - 6, 4) > 0) {
				Bytes.clear(buf, offset + column.offset
						+ column.getLength() - 6, 4);
				return true;
			} else {
				return false;
			}
		}

		final int offset1 = readMemoLength(buf, offset + column.offset,
				column.getLength());
		if (offset1 > 0) {
			Bytes.clear(buf, offset + column.offset, column
					.getLength());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads a big-endian int and adjusts its top bit: a positive result gets the top bit set, and
	 * any other value has it cleared. For example, a stored 0x80000005 is negative as read, so it
	 * is cleared to 5.
	 */
	private final static int readSignMagnitudeInt(final byte[] bytes, final int offset,
			final int len) {
		final int v = ByteCodec.readIntBE(bytes, offset, len);
		return v > 0 ? (v | 0x80000000) : (v & 0x7FFFFFFF);
	}

	/**
	 * Applies the same rule before encoding, so values round-trip: 5 is stored as 0x80000005, and
	 * -1 as 0x7FFFFFFF, which reads back as -1.
	 */
	private final static byte[] encodeSignMagnitudeInt(int v) {
		v = v > 0 ? (v | 0x80000000) : (v & 0x7FFFFFFF);
		return ByteCodec.intToBytes(v);
	}

	/**
	 * Eight-byte form of readSignMagnitudeInt, with the same top-bit rule.
	 */
	private final static long readSignMagnitudeLong(final byte[] bytes, final int offset,
			final int len) {
		final long v = ByteCodec.readLongBE(bytes, offset, len);
		return v > 0 ? (v | 0x8000000000000000L) : (v & 0x7FFFFFFFFFFFFFFFL);
	}

	/**
	 * Eight-byte form of encodeSignMagnitudeInt; readSignMagnitudeLong restores the original
	 * value.
	 */
	private final static byte[] encodeSignMagnitudeLong(long v) {
		v = v > 0 ? (v | 0x8000000000000000L) : (v & 0x7FFFFFFFFFFFFFFFL);
		return ByteCodec.longToBytes(v);
	}

	/**
	 * The value is a big-endian double of milliseconds, shifted by the constant encodeDoubleDate
	 * adds; the cast to long drops any fraction.
	 */
	private final static Timestamp readTimestampDouble(final byte[] bytes, final int offset)
			throws SQLException {
		return Convert.toTimestamp(TimeUtil.fromUtc((long) (Double
				.longBitsToDouble(ByteCodec.readLongBE(bytes, offset, 8)) - 62135683200000D)));
	}

	/**
	 * Adds the millisecond constant that readTimestampDouble subtracts, and returns the double's
	 * raw bits.
	 */
	protected final static byte[] encodeDoubleDate(final java.util.Date date) {
		return ByteCodec.longToBytes(Double.doubleToLongBits(TimeUtil.toMillis(date)
				+ 62135683200000L));
	}

	/**
	 * Reads two 4-byte ints: a day number, where day 2440588 gives 0 ms before TimeUtil.fromUtc,
	 * and milliseconds into the day, rounded to whole seconds with exactly half a second rounding
	 * down (1500 gives 1000, 1501 gives 2000). An empty value gives null when locale bit 0x40 is
	 * set, and Constants.BLANK_TIMESTAMP otherwise.
	 */
	private final static Timestamp readDateTimeFields(final byte[] buf, final int offset,
			final int valueEncryptMethod) {
		final int day = ByteCodec.readInt(buf,offset, 4);
		final int time = ByteCodec.readInt(buf,offset + 4, 4);
		// an all-zero or all-blank value is empty
		if (day == time && (day == 0 || day == 0x20202020))
		{
			return (valueEncryptMethod & 0x40) != 0 ? null
					: Constants.BLANK_TIMESTAMP;
		}
		final int millis = time % 1000 > 500 ? (time / 1000 + 1) * 1000
				: time / 1000 * 1000;
		return Convert.toTimestamp(TimeUtil.fromUtc(
				(day - 2440588) * 86400000L + millis));
	}

	/**
	 * 210866803200000 ms is 2440588 days, so the day number and time of day written here use the
	 * same offset readDateTimeFields subtracts. Both ints come from intToBytesLE, and the time is
	 * not rounded.
	 */
	private final static byte[] encodeDateTimeFields(final java.util.Date date) {
		final long timestamp = TimeUtil.toMillis(date) + 210866803200000L;
		final byte[] days = ByteCodec.intToBytesLE((int) (timestamp / 86400000L));
		final byte[] time = ByteCodec.intToBytesLE((int) (timestamp % 86400000L));

		final byte[] buf = new byte[8];
		System.arraycopy(days, 0, buf, 0, 4);
		System.arraycopy(time, 0, buf, 4, 4);
		return buf;
	}

	/**
	 * Decodes a fixed-width field by its SQL type. entryformat selects the sign-flipped big-endian
	 * integers and the double timestamps used in the extended layout. validforNullFlag means the
	 * table has _NullFlags: blank logicals then read as false, and text is decoded with option 0
	 * instead of locale.
	 */
	private final static Object readTypedValue(final byte bytes[], final int offset,
			final DbfColumn column, final boolean entryformat,
			final boolean validforNullFlag, final int locale,
			final String charset) throws SQLException {
		final int cstart = offset + column.offset;
		final int len = column.getLength();
		switch (column.getSqlType()) {
		case Types.BIT:
			// ' ' and '?' give null only when the table has no _NullFlags. 'T' and 'Y', in upper
			// or lower case, give true, and anything else gives false.
			switch (bytes[cstart]) {
			case ' ':
			case '?':
				if (validforNullFlag)
					break;
				return null;
			case 'T':
			case 'Y':
			case 't':
			case 'y':
				return Boolean.TRUE;
			default:
				break;
			}
			return Boolean.FALSE;
		case Types.LONGVARBINARY:
			return Bytes.subArray(bytes, cstart, len);
		// The length prefix is 1 byte, or 2 bytes for fields longer than 255, as writeRawValue
		// writes it.
		case Types.VARBINARY: {
			final int lengthBytes = column.getLength() > 255 ? 2 : 1;
			return Bytes.subArray(bytes, cstart + lengthBytes, ByteCodec.readIntBE(bytes, cstart, lengthBytes));
		}
		case Types.BINARY:
			return TextCodec.decode(bytes, cstart, len, (byte) 0, 0x20);
		case Types.CHAR:
		case Types.VARCHAR:
			// When locale bit 1 is set, the raw bytes are returned without decoding.
			if ((locale & 1) != 0)
				return Bytes.subArray(bytes, cstart, len);
			if (validforNullFlag)
				return TextCodec.decode(bytes, cstart, len, (byte) 32, 0x0);
			return TextCodec.decode(bytes, cstart, len, (byte) 32, locale);
		case Types.NUMERIC:
		case Types.DECIMAL: {
			final String text = Encodings.decode(bytes, cstart, len, "ISO8859_1");
			// Empty text gives null, or Constants.BLANK_DATE when locale bit 0x10 is set.
			if (text.length() == 0) {
				return (locale & 0x10) == 0 ? null
						: Constants.BLANK_DATE;
			}
			return Convert.toDecimal(text, column.getScale(),
					charset);
		}
		case Types.INTEGER:
			return Convert.toInteger(entryformat ? readSignMagnitudeInt(bytes,
					cstart, len) : ByteCodec.readInt(
					bytes, cstart, len));
		case Types.DOUBLE: {
			final Double value = Convert
					.toDouble(entryformat ? readSignMagnitudeLong(bytes, cstart,
							len) : ByteCodec.readLong(
							bytes, cstart, len));
			// A scale of 1..18 returns the double as a decimal with that scale.
			if (column.getScale() > 0
					&& column.getScale() <= 18)
				return Convert.toDecimal(value,
						column.getScale(), charset);
			return value;
		}
		// Dates are 8 ISO-8859-1 characters parsed by DateCodec.
		case Types.DATE:
			return DateCodec.parse(Encodings.decodeRaw(bytes, cstart, 8, "ISO8859_1"), locale);
		case Types.TIMESTAMP:
			return entryformat ? readTimestampDouble(bytes, cstart)
					: readDateTimeFields(bytes, cstart, locale);
		case 1112:
			return Convert.toLong(ByteCodec.readLong(bytes, cstart,
					len));
		default:
			return "Unknow";
		}
	}

	protected DbfTable(final String alias, final StorageFile e,
			final int lockType, final int mode, final int autoCreation,
			final int cacheSize) throws SQLException {
		super(alias, e, lockType, mode, autoCreation, cacheSize);
	}

	/**
	 * Returns 0 until ensureIndexes has built an index manager. After that the count includes the
	 * RECNO() and _rowid_ entries that ensureIndexes puts in the alias map.
	 */
	@Override
	protected int getIndexCount() {
		if (indexManager == null)
			return 0;
		return getAliasMap().size();
	}

	/**
	 * Alias-map entries that aren't IndexDescriptor give null.
	 */
	@Override
	protected IndexDescriptor getAuxObject(final int n) throws SQLException {
		final Object obj = getAliasMap().get(n);
		if (obj instanceof IndexDescriptor)
			return (IndexDescriptor) obj;
		return null;
	}

	@Override
	protected boolean isSeekable() {
		return true;
	}

	/**
	 * The header lock, the memo file, the recorded mode and the indexes (upgraded with headerLock)
	 * are changed only when the file itself was upgraded. Any failure is rethrown as a single
	 * upgrade error.
	 */
	@Override
	public synchronized void upgradeAccessMode(final int lockType)
			throws SQLException {
		try {
			checkOpen();
			if (file.upgrade(lockType)) {
				acquireFoxproLock(lockType);
				if (memoFile != null) {
					memoFile.setMemoSize(lockType);
				}
				setAccessMode(lockType);
				if (indexManager != null)
					indexManager.upgrade(lockType, headerLock);
			}
		} catch (final SQLException e) {
			throw Errors.wrap(
					"Failed to upgrade the access mode of "
							+ getName()
							+ " table from \"r\" to \"rw\"",
					e);
		}

	}

	private void setRecordCount(final long recordCount) {
		this.recordCount = recordCount;
	}

	@Override
	protected int getRecordSize() {
		return recordSize;
	}

	@Override
	protected Column[] getColumns() {
		return columns;
	}

	/**
	 * Opens the file and builds all per-table state: header fields, columns, the blank record
	 * template, null-flag and marker offsets, auto-increment columns, array element types and the
	 * memo file. Every failure is rethrown with the table name added. packRecords calls it again
	 * after replacing the file.
	 */
	@Override
	protected void loadHeader(final int lockType, final Options options)
			throws SQLException {
		suppressEvents = options.skipDeleteIndex;
		try {
			file = FileFactory.open(tablePath, lockType, getLockMode(),
					options);
			acquireFoxproLock(lockType);
			// The first read is sized from the current hasExtendedHeader value; the test below
			// then decides the layout from the type byte.
			header = new byte[headerLength(hasExtendedHeader)];
			if (file.readFully(0L, header) < header.length)
				throw Errors.create("An invalid DBF file header",
						147456);
			fileType = ByteCodec.toUnsigned(header[0]);

			// An extended header is assumed when the low three type bits are 4 and a 68-byte read
			// finds non-empty zero-terminated text at bytes 32..63, followed only by zeros.
			hasExtendedHeader = (fileType & 7) == 4;
			if (hasExtendedHeader) {
				final byte longHeader[] = new byte[0x44];
				if (file.readFully(0L, longHeader) < longHeader.length)
					hasExtendedHeader = false;
				else {
					final int idx = Bytes.indexOfByte(longHeader, 32, 32,
							(byte) 0);
					hasExtendedHeader = idx > 0;
					if (hasExtendedHeader)
						for (int i = idx + 1; i < 64; i++)
							if (longHeader[i] != 0) {
								hasExtendedHeader = false;
								break;
							}
				}
				if (hasExtendedHeader)
					header = longHeader;
			}
			lastUpdateYear = ByteCodec.toUnsigned(header[1]);
			lastUpdateMonth = ByteCodec.toUnsigned(header[2]);
			lastUpdateDay = ByteCodec.toUnsigned(header[3]);
			setRecordCount(ByteCodec.readInt(header, 4, 4));
			headerLength = ByteCodec.readInt(header, 8, 2);
			// A zero two-byte size means the four-byte form at 12 is used, and it must be above
			// 65535, as createTableWithLayout writes it.
			if (headerLength == 0) {
				headerLength = ByteCodec.readIntBE(header, 12, 4);
				if (headerLength <= 65535)
					throw Errors
							.create("Unsupported header format: "
									+ " the size of header is zero.",
									393216);
			}
			if (headerLength > file.length())
				throw Errors.create("An invalid DBF file header",
						147456);
			recordSize = ByteCodec.readInt(header, 10, 2);
			if (recordSize == 0) {
				recordSize = ByteCodec.readIntBE(header, 16, 4);
				if (recordSize <= 65535)
					throw Errors
							.create("Unsupported header format: "
									+ " the record size is zero.",
									393216);
			}
			final int field_count;
			dbcFlag = (header[28] & 0x1) != 0;

			if ((header[28] & 4) == 0)
				memoType = 0;
			else {
				memoType = 2;
				if ("dbf".equalsIgnoreCase(tablePath.getExtension()))
					memoType = 0;
			}
			// Types 0x30..0x32 include the 263-byte area, so headerLength / 32 - 9 gives the field
			// count: 32 + 32n + 1 + 263 = 296 + 32n, and (296 + 32n) / 32 = 9 + n. Other types
			// compute (headerLength - header size - 1) / descriptor size.
			switch (fileType) {
			case 0x30:
			case 0x31:
			case 0x32:
				field_count = headerLength / fieldDescLength(hasExtendedHeader) - 9;
				if ((header[28] & 2) != 0) {
					hasMemo = true;
					memoFlags = 1;
				}
				break;
			default:
				if ((fileType & 0x80) != 0) {
					hasMemo = true;
					if (fileType == 0xE5)
						memoFlags = 4;
					else if (fileType == 0xf5) {
						memoFlags = 1;
						dbcFlag = true;
					} else
						memoFlags = 2;
				}
				field_count = (headerLength
						- headerLength(hasExtendedHeader) - 1)
						/ fieldDescLength(hasExtendedHeader);
				break;
			}
			// A record larger than 1 byte plus 65535 bytes per field can't be valid, and a
			// negative field count is rejected too.
			if (field_count < 0
					|| recordSize > 1L + (long) field_count * 65535L)
				throw Errors.create("An invalid DBF file header",
						147456);
			recordBuf = new byte[recordSize];
			recordBuf[0] = (byte) 32;

			// Unknown code pages fall back to options.charset.
			codePage = ByteCodec.toUnsigned(header[29]);
			tableCharset = codePageName(codePage);
			if (tableCharset == null)
				tableCharset = options.charset;
			final byte[] descriptorBytes = new byte[fieldDescLength(hasExtendedHeader)
					* field_count];
			if (file.readFully(headerLength(hasExtendedHeader), descriptorBytes) < descriptorBytes.length)
				throw Errors.create("An invalid DBF file header",
						147456);

			// The 263-byte area is read only when the header is long enough to hold it after the
			// descriptors and the terminator.
			if (headerLength >= headerLength(hasExtendedHeader)
					+ fieldDescLength(hasExtendedHeader) * field_count + 1 + 263) {
				final byte[] terminator = new byte[263];
				if (file.readFully(headerLength(hasExtendedHeader)
						+ fieldDescLength(hasExtendedHeader) * field_count + 1, terminator) < terminator.length)
					throw Errors.create("An invalid DBF file header",
							147456);
				if (terminator[0] != 0) {
					memoType = 1;
					memoFileName = CharsetUtil
							.decode(Bytes.trimAt(terminator,
									0, 263,
									(byte) 0), tableCharset);
				}
			}

			boolean flagEndWithSecondTerminator = false;
			int offset = 1;
			int iColumnFlag = 0;
			int realColumnCount = 0;
			final ObjectList columns = new ObjectList(field_count);

			final ObjectList indexedFields = new ObjectList(field_count);

			// Each column's offset is the end of the previous column, starting after the deletion
			// byte. A descriptor with type 0 or an empty name ends the list early.
			for (int i = 0, offset1 = 0; i < field_count; i++, offset1 += fieldDescLength(hasExtendedHeader)) {
				final DbfColumn realColumn = new DbfColumn(i, offset);
				readFieldDescriptor(realColumn, descriptorBytes, offset1,
						hasExtendedHeader, fileType);
				if (realColumn.type == 0
						|| realColumn.getName().length() == 0)
					break;

				if (realColumn.isAutoIncrement()) {
					indexedFields.add(realColumn);
				}

				// Nullable columns get consecutive bit numbers in _NullFlags, in descriptor order.
				if (realColumn.nullable)
					realColumn.nullBit = iColumnFlag++;

				if (realColumn.isPhysical()) {
					// _NullFlags is recognised only as the last descriptor. It is not added to
					// columns, and reading stops there.
					if (i == field_count - 1
							&& "_NullFlags".equalsIgnoreCase(realColumn
									.getName())) {
						nullFlagsOffset = realColumn.offset;
						break;
					}
					if (realColumn.isMarker()) {
						markerOffset = realColumn.offset;
						markerColumn = realColumn;
					}
					realColumnCount++;
				}
				// Each loaded column is blanked in the template record, so rows built from it
				// start blank.
				blankField(recordBuf, 0, realColumn);
				columns.add(realColumn);
				offset = realColumn.offset
						+ realColumn.getLength();
				flagEndWithSecondTerminator |= realColumn.getSqlType() == Types.ARRAY;
			}
			// memoFileName names a dbc file next to the table. On systems whose separator is '/',
			// backslashes are replaced before DbfIndexLoader applies the field names from it.
			if (this.memoFileName != null) {
				String dbcfile = this.memoFileName;
				if (File.separatorChar == '/')
					dbcfile = CharsetUtil.replace(dbcfile, "\\",
							"/");
				DbfIndexLoader.applyFieldNames(columns,
						tablePath.sibling(dbcfile, "dbc"), tablePath,
						getLockMode(), options);
			}

			// A marker column means the long column names are in the dbn file.
			if (markerColumn != null) {
				openFieldNameFile(tablePath, DBN_NAME, lockType);
				applyLongNames(columns, true);
			}

			this.columns = new Column[columns.size()];
			columns.copyInto(this.columns);
			activeRecordCount = this.columns.length
					- realColumnCount;

			if (indexedFields.size() > 0) {
				this.indexedFields = new DbfColumn[indexedFields.size()];
				indexedFields.copyInto(this.indexedFields);
			}

			rowBuffer = newRow(recordBuf);
			rowBuffer.getBytes()[0] = '*';
			if (flagEndWithSecondTerminator) {
				// array element types are stored at the end of the header
				final int elementTypesLength = file.readIntBE(headerLength - 4);
				// The last 4 header bytes hold the byte count of the element types, which must fit
				// inside the header. The element types are then read in column order, as
				// createTableWithLayout wrote them.
				if (elementTypesLength < 0 || elementTypesLength > headerLength - 4)
					throw Errors.create("An invalid DBF file header",
							147456);

				final byte[] elementTypes = new byte[elementTypesLength];
				file.readFully(headerLength - 4 - elementTypesLength, elementTypes);
				final int[] temp = new int[3];
				for (int i = 0; i < columns.size(); i++) {
					final DbfColumn newCol = (DbfColumn) columns.get(i);
					if (newCol.getSqlType() == Types.ARRAY) {
						newCol.setElementType((int[]) ObjectCodec
								.readNext(elementTypes, temp));
					}
				}

			}

			// When the memo file is missing, missingMemoMode 1 opens the table without memo. Mode
			// 2 clears the memo references in all records and creates an empty memo file with
			// 64-byte blocks. Any other mode fails.
			if (hasMemo) {

				final StorageFile memoPath = MemoFile
						.openMemoTable(this, memoFlags);

				if (!memoPath.isAvailable()) {
					this.memoFile = null;
					switch (options.missingMemoMode) {
					case 1:
						break;
					case 2:

						migrateMemoFields(options);

						if ("smt".equalsIgnoreCase(memoPath.getExtension()))
							memoPath.setKind(4);
						else if ("fpt".equalsIgnoreCase(memoPath.getExtension()))
							memoPath.setKind(1);
						else
							memoPath.setKind(2);
						FileFactory.createFile(
								memoPath,
								MemoFile.createHeader(null, tablePath.getName(),
										fileType, 64, options.charset),
								getLockMode(), options);
						break;
					default:
						throw Errors.create(
								"Failed to find or open the relative memo file for "
										+ tablePath + " .",
								212992);
					}
				}
				// Checked again because mode 2 may have just created the file.
				if (memoPath.isAvailable())
					this.memoFile = new MemoFile(fileType,
							hasExtendedHeader, memoPath,
							lockType, getLockMode(), options);
			}
			getTableInfo().setColumns(this.columns, tableCharset);
		} catch (final SQLException e) {
			throw Errors.wrap("Failed to load table " + getName() + ":"
					+ e.getMessage(), e);
		}
	}

	/**
	 * Empties the table in place: the header count becomes 0, a single 0x1A follows the header,
	 * the file is cut to headerLength + 1, the memo is truncated, caches and indexes are reset,
	 * and the change log is cleared. Returns the cached count from before zapping.
	 */
	protected long zapTable(final String table, final String catalogName)
			throws SQLException {
		checkOpen();
		try {
			final long count = getRecordCountLocked(false, 0);
			setRecordCount(0);
			flushHeader();
			file.writeByte(headerLength, 0x1A);
			file.setLength(headerLength + 1);
			if (memoFile != null)
				memoFile.truncate();
			resetRowCache();
			if (indexManager != null)
				indexManager.reset(table, null, this);
			if (getChangeLog() != null) {
				getChangeLog().clear();
			}
			return count;
		} catch (final SQLException e) {
			throw Errors.wrap("Failed to zap table " + getName() + ":"
					+ e.getMessage(), e);
		}
	}

	/**
	 * Upgrades to access mode 3, then clears memo references record by record with clearNullValue,
	 * writing back only the records that changed. The count is refreshed near the end, so records
	 * appended in the meantime are visited too.
	 */
	private void migrateMemoFields(final Options options) throws SQLException {
		upgradeAccessMode(3);
		final IntList fields = new IntList(
				columns.length);
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].isMemo()) {
				fields.add(i);
			}
		}
		if (fields.size() == 0)
			return;
		final int[] memoFields = fields.toArray();
		boolean changed = false;
		final int perFetch = 1;

		final RecordBuffer buffer = new RecordBuffer(perFetch, getActiveRecordCount((ResultCursor) null), getRecordSize());
		long total_cnt = getRecordCountLocked(false, options.timeout);
		long srcOffset = headerLength;
		// With perFetch 1, srcOffset starts at headerLength and moves by one record for each
		// record read, so it tracks recordOffset(j).
		for (int j = 1; j <= total_cnt; j += perFetch) {
			if (j + perFetch > total_cnt)
				total_cnt = getRecordCountLocked(true, options.timeout);

			readRecords(null, j, buffer, perFetch, options);

			if (buffer.count > 0) {
				for (int i1 = 0, byteOff = 0; i1 < buffer.count; i1++, byteOff += recordSize) {
					for (int i = 0; i < memoFields.length; i++) {
						changed |= clearNullValue(buffer.getBytes(i1),
								byteOff, (DbfColumn) columns[memoFields[i]]);
					}
					if (changed) {
						file.write(srcOffset, buffer
								.getBytes(i1), 0, recordSize);
						changed = false;
					}
					srcOffset += recordSize;

				}
			}
		}
	}

	/**
	 * Copies the records not marked deleted into a temporary table, and their memo values into a
	 * temporary memo file with the pointers rewritten. The originals are replaced when a record
	 * was dropped or the memo file shrank. Returns the number of deleted records removed, or 1
	 * when only the memo shrank. After a change, the header is reloaded and the indexes are
	 * rebuilt.
	 */
	protected int packRecords(final String table, final RecordBuffer buffer,
			final int lockType, final Options options) throws SQLException {
		checkOpen();

		try {
			final byte header_bytes[] = new byte[headerLength];
			file.read(0L, header_bytes, 0, headerLength);
			// the copy is seen as an empty table until it is complete
			ByteCodec.writeInt(0, header_bytes, 4, 4);
			final long offset = 0L;
			final StorageFile tempPath = tablePath.createTemp("TMPP",
					tablePath.getExtension());
			final RandomFile tempFile = FileFactory.open(tempPath, 0, getLockMode(), options);
			long newOffset = tempFile.writeAt(offset, header_bytes);

			StorageFile memoTable = null;
			MemoFile tempMemo = null;
			int[] memoFieldsIn = null;
			if (memoFile != null) {
				// memo values are copied into a new memo file
				memoTable = memoFile.createTempMemo(getLockMode(),
						options);
				tempMemo = new MemoFile(fileType, hasExtendedHeader,
						memoTable, 0, getLockMode(), options);

				final IntList memoFields = new IntList(
						columns.length);
				for (int i = 0; i < columns.length; i++) {
					if (columns[i].isMemo()) {
						memoFields.add(i);
					}
				}
				memoFieldsIn = memoFields.toArray();
			}
			int myChanges = 0;
			int kept = 0;
			final long total_cnt = getRecordCountLocked(false,
					options.timeout);
			for (int i = 1; i <= total_cnt; i++) {
				readRecords(null, i, buffer, 1,
						options);
				if (buffer.count < 1) {
					break;
				}
				if (isDeleted(buffer.rows[0]))
					myChanges++;
				else {
					kept++;
					if (memoFieldsIn != null) {
						for (int j = 0; j < memoFieldsIn.length; j++) {
							final DbfColumn field = (DbfColumn) columns[memoFieldsIn[j]];

							final Object value = readColumnRaw(buffer.getBytes(0), 0, field,
									32, options.charset);
							if (value != null) {
								writeMemoPointer(tempMemo, tempMemo
										.writeMemo(field, value,
												options.charset,
												options.timeout),
										field, value, buffer.getBytes(0), field.offset,
										field.getLength(), options.charset);
							}
						}
					}
					tempFile.write(newOffset, buffer.getBytes(0), 0,
							recordSize);

					newOffset += recordSize;
				}
			}

			// The copy ends with 0x1A, and its header count is set to the number of records kept.
			tempFile.writeByte(newOffset, 0x1A);
			tempFile.writeInt(4L, kept);

			tempFile.close();

			// The data file is closed before the rename; loadHeader reopens it below.
			file.close();
			file = null;
			// With no deleted records, a smaller new memo file still counts as a change, so it
			// replaces the old one.
			if (myChanges == 0 && memoFile != null
					&& memoFile.table.length() > memoTable.length()) {
				myChanges = 1;
			}
			if (myChanges > 0) {
				tablePath.delete();
				tempPath.renameTo(tablePath);
			} else
				tempPath.delete();
			if (memoFile != null) {
				final StorageFile oldMemo = memoFile.table;
				memoFile.close();
				memoFile = null;

				tempMemo.close();

				if (myChanges > 0) {
					oldMemo.delete();
					memoTable.renameTo(oldMemo);
				} else
					memoTable.delete();
			}
			loadHeader(lockType, options);
			if (myChanges > 0) {
				refreshIndexes(table, (ObjectList) null, lockType,
						options);
				if (getChangeLog() != null) {
					getChangeLog().clear();
					return myChanges;
				}
			}
			return myChanges;
		} catch (final SQLException e) {
			throw Errors.wrap("Failed to pack table " + getName() + ":"
					+ e.getMessage(), e);
		}

	}

	/**
	 * Writes renamed columns into the descriptor names in the header and invalidates the indexes
	 * on those columns. Names are encoded in options.charset, cut to the name field length and
	 * padded with zeros. Indexes opened only for this call are closed afterwards, and the list is
	 * cleared once written.
	 */
	@Override
	protected void writeColumnNames(final ObjectList newColumnNames,
			final Options options) throws SQLException {
		super.writeColumnNames(newColumnNames, options);

		boolean addIndex = false;
		if (indexManager == null) {
			ensureIndexes(true, LOCK_SHARED, options);
			addIndex = true;
		}
		final byte[] header_bytes = new byte[headerLength];
		file.read(0L, header_bytes, 0, headerLength);

		for (int j = 0; j < newColumnNames.size(); j++) {
			final Column column = (Column) newColumnNames
					.get(j);

			if (!column.isVirtual()) {
				final int offset = headerLength(hasExtendedHeader)
						+ fieldDescLength(hasExtendedHeader) * column.getIndex();
				final byte[] name = CharsetUtil.encode(column.getName(),
						options.charset);
				final int copyLen = name.length < fieldNameLength(hasExtendedHeader) ? name.length
						: fieldNameLength(hasExtendedHeader);
				for (int i = 0; i < copyLen; i++)
					header_bytes[offset + i] = name[i];
				for (int i = copyLen; i < fieldNameLength(hasExtendedHeader); i++)
					header_bytes[offset + i] = 0;
			}

			if (indexManager != null) {
				for (int m = 0; m < indexManager.indexes.length; m++)
					for (int n = 0; n < indexManager.indexes[m].length; n++)
						if (matchesIndex(indexManager.indexes[m][n], column))
							indexManager.indexes[m][n].invalidate();
			}
		}
		file.writeAll(0L, header_bytes);

		if (indexManager != null && addIndex)
			indexManager.close();
		newColumnNames.clear();
	}

	@Override
	protected int countIndexFiles(final StorageFile e, final Options options) {
		return DBFIndex.getIndexTypes(options).getType(e.getExtension());
	}

	@Override
	protected Index[] openIndexes(final int lockType, final RandomFile[] idxFiles,
			final int bfLen, final Options options) throws SQLException {

		return DBFIndex.createIndexes(lockType, this, idxFiles,
				bfLen, options);
	}

	/**
	 * Builds one index file with the builder chosen by idx. 104, 103 and 105 each have their own
	 * class. Other single-key indexes use CompactIndex, or SimpleIndex when COMPACTEDINDEX is
	 * false. idx 101 and multi-key indexes use CompactIndex.buildCompound.
	 */
	@Override
	protected void buildIndexes(final int idx, final String alias,
			final StorageFile e, final RandomFile indexFile, final boolean removeDuplicates,
			final Index keys[], final int lockType,
			final Options options) throws SQLException {

		// Types 101 and 103 named after the table alias set the table's dbc flag. Other index
		// files are registered with IndexRegistry under DBFIndex.getCgpFile for the catalog.
		final boolean indexedFieldExists = (idx == 101 || idx == 103)
				&& e.getName().equalsIgnoreCase(alias);
		if (idx == 104)
			NdxIndex.build(indexFile, removeDuplicates, keys[0],
					lockType, options.charset);
		else if (idx == 103)
			MultiTagIndex.build(indexedFieldExists, indexFile, alias,
					removeDuplicates, keys, codePage, hasExtendedHeader,
					options.charset);
		else if (idx == 105)
			NtxIndex.build(indexFile, removeDuplicates, keys[0],
					options.charset);
		else if (idx != 101 && keys.length <= 1) {
			if (idx != 101 && !options.getBoolean("COMPACTEDINDEX", true))
				SimpleIndex.build(true, indexFile, removeDuplicates,
						keys[0], options.charset);
			else
				CompactIndex.build(true, 0L, indexFile, 1024L,
						removeDuplicates, keys[0], false, 512,
						options.charset);
		} else
			CompactIndex.buildCompound(true, indexFile, removeDuplicates, keys, options, getIndexOptions());

		if (indexedFieldExists)
			setDbcFlag(true);
		else {
			final ObjectList files = new ObjectList(10);
			files.add(e);
			IndexRegistry
					.register(files, DBFIndex.getCgpFile(getCatalog()),
							getLockMode(), null);
		}
	}

	/**
	 * Passes the owner of headerLock to table statements before the base handling.
	 */
	@Override
	protected void applyRecordEvent(final IndexRegistry event, final StorageFile indexFile,
			final SqlStatement stmt, final int recLockType) throws SQLException {
		if (headerLock != null && stmt instanceof TableStatement)
			((TableStatement) stmt).setLock(recLockType, getLockMode(), headerLock
					.getOwner());
		super.applyRecordEvent(event, indexFile, stmt, recLockType);
	}

	/**
	 * Rebuilds every index from the records. Each index scans the file from headerLength, and a
	 * short read cuts the record count to the records actually read and writes that count to the
	 * header.
	 */
	@Override
	protected void reindexTable(final StorageFile[] indexFiles, final Options options)
			throws SQLException {
		checkOpen();
		closeIndexes();
		IndexManager manager = null;
		try {
			manager = new IndexManager(
					this, null, indexFiles, 1, getLockMode(), options);
			final long recordCount = getRecordCountLocked(true,
					options.timeout);
			final Row row = new Row(recordSize);
			resetIndexes();
			for (int fieldIndex = 0; fieldIndex < manager.indexes.length; fieldIndex++)
				for (int l = 0; l < manager.indexes[fieldIndex].length; l++) {
					final Index index = manager.indexes[fieldIndex][l];

					file.seek(headerLength);
					// Keys for these indexes are the index key bytes followed by the record number
					// in recnoSize bytes. Records failing the index filter are skipped, and the
					// sorted keys replace the index only when at least one key was added.
					if (index.getType() != 8 && !(index instanceof MultiTagIndex) && !(index instanceof NdxIndex)) {
						// keys are sorted externally before the index is loaded
						final int[] datatypes = Constants.SORT_TYPES;
						final short recnoSize = index.getRecnoSize();
						final int len = index.keyLength + recnoSize;
						final byte[] value = new byte[len];
						final ExternalSorter sorter = new ExternalSorter(
								index.getName(), len, index.keyLength, null, null, null, recnoSize, datatypes,
								null, new TempFileNamer(""), options, options.charset);
						for (long record = 1; record <= recordCount; record++) {
							if (file.readNext(row.getBytes(), 0,
									recordSize) < recordSize) {
								setRecordCount(record - 1);
								flushHeader();
								break;
							}
							setCurrentRow(record, row);
							if (index.getFilter() == null
									|| Evaluator.test(index.getFilter(),
											1, options.charset)) {
								final byte[] str = index.toKey(
										Evaluator.evaluate(index.getExpression(),
												1, options.charset), options.typeFlags,
										options.charset);
								System.arraycopy(str, 0, value, 0,
										str.length);
								ByteCodec.putLong(record, value,
										str.length, recnoSize);
								sorter.add(value, 1);
							}
						}
						sorter.finish(1);
						if (sorter.count() > 0L) {
							index.clear();
							index.load(sorter);
						}
						sorter.close();
					} else {
						// Type-8, MultiTagIndex and NdxIndex indexes get one addEntry call per
						// record, in file order.
						for (long record = 1; record <= recordCount; record++) {
							if (file.readNext(row.getBytes(), 0,
									recordSize) < recordSize) {
								setRecordCount(record - 1);
								flushHeader();
								break;
							}
							setCurrentRow(record, row);
							manager.addEntry(index, record, options.typeFlags,
									options.charset);
						}
					}
				}
		} catch (final SQLException e) {
			throw Errors.wrap("Failed to reindex table" + getName() + ":"
					+ e.getMessage(), e);
		} finally {
			if (manager != null)
				manager.close();
		}
	}

	/**
	 * Appends one row without transactions or record locks; rebuildTable uses it to fill a new
	 * table. The record number is the cached count + 1, and the row is written followed by 0x1A.
	 */
	private void quickInsert(final Row row, final Column[] columns,
                             Object vals[], final int lockType, final Options options,
                             final String charset) throws SQLException {
		checkOpen();
		// auto-increment values are taken before the record is written
		Column modifiedColumns[] = columns;
		// The next value of each auto-increment column sits at descriptor byte 19, or 42 in the
		// extended layout; column index 2 in the 32-byte layout gives 32 + 64 + 19 = 115. A
		// supplied value at or above it is kept and becomes the base, and a lower one is replaced.
		// A column with no supplied value is added with the next value. The file then gets the
		// value plus step: with next 10 and step 1, supplying 15 keeps 15 and stores 16.
		if (indexedFields != null)
			for (int i = 0; i < indexedFields.length; i++) {
				final DbfColumn column = indexedFields[i];
				final RangeLock lock = null;
				try {
					final int offset1 = headerLength(hasExtendedHeader)
							+ fieldDescLength(hasExtendedHeader)
							* column.getIndex();

					final int offset = hasExtendedHeader ? offset1 + 0x2A
							: offset1 + 0x13;

					column.nextValue = file.readInt(offset);
					final int idx = Column
							.indexOf(modifiedColumns, column);
					if (idx >= 0) {
						final int value = Convert.toInt(vals[idx],
								charset);
						if (value >= column.nextValue)
							column.nextValue = value;
						else
							vals[idx] = new Long(
									column.nextValue);
					} else {
						modifiedColumns = (Column[]) Bytes.append(
								modifiedColumns, column);
						vals = Bytes.copyOf(vals, 0, vals.length,
								vals.length + 1);
						vals[vals.length - 1] = new Long(
								column.nextValue);
					}
					column.nextValue += column.step;
					file.writeInt(offset, column.nextValue);

				} finally {
					RangeLock.release(lock);
				}

			}

		try {
			setValues(row, modifiedColumns, vals, 0, charset);
			applyDefaults(row, 0, options);
			final long rowno = getRecordCountLocked(false,
					3000) + 1;
			// Index keys are inserted before the record is written, so a duplicate key stops the
			// insert with the data file unchanged.
			if (indexManager != null)
				try {
					indexManager.insertKeys(this, rowno, row, 0, lockType,
							charset);
				} catch (final SQLException e) {
					final SQLException se = Errors.create(
							"Failed to quick insert record into  table" + getName()
									+ " because of duplicate key or corrupted index file:"
									+ e.getMessage(),
							143360);
					se.setNextException(e);
					throw se;
				}

			file.writeTerminated(recordOffset(rowno),
					row.getBytes(), (byte) 0x1A);
			setRecordCount(rowno);

			if (getChangeLog() != null)
				getChangeLog().onInsert(rowno,
						row, lockType, charset);
		} catch (final SQLException e) {
			throw Errors.wrap(
					"Failed to quick insert a new record into table "
							+ getName() + ":" + e.getMessage(), e);
		}

	}

	/**
	 * Adds one row and returns its record number. Auto-increment values are taken first. Direct
	 * writers reserve a slot with appendLocked, check uniqueness, insert keys, write the record
	 * and log it; cursor sources (event types 2, 4, 8 at depth 0) get their number from
	 * nextRecordNo and record the change. On failure the append is rolled back where possible and
	 * the error is wrapped.
	 */
	@Override
	protected long insertRow(final DataSource source, long rowno, Column[] columns,
			Object vals[], final ResultKeys types, final Options options,
			final String charset) throws SQLException {
		checkOpen();

		final int timeout = options.timeout;
		String keyName = "_rowid_";
		long rowid = 0;
		// auto-increment values are taken before the record is written
		if (indexedFields != null) {
			for (int i = 0; i < indexedFields.length; i++) {
				final DbfColumn column = indexedFields[i];
				RangeLock lock = null;
				try {
					final int offset1 = headerLength(hasExtendedHeader)
							+ fieldDescLength(hasExtendedHeader)
							* column.getIndex();

					final int offset = hasExtendedHeader ? offset1 + 0x2A
							: offset1 + 0x13;

					// Reading and advancing the next value both happen under one table lock.
					lock = lockTable(false, timeout);

					column.nextValue = file.readInt(offset);
					final int idx = Column
							.indexOf(columns, column);
					if (idx >= 0) {
						final int value = Convert.toInt(vals[idx],
								charset);
						if (value >= column.nextValue)
							column.nextValue = value;
						else
							vals[idx] = new Long(
									column.nextValue);
					} else {
						columns = (Column[]) Bytes.append(
								columns, column);
						vals = Bytes.copyOf(vals, 0, vals.length,
								vals.length + 1);
						vals[vals.length - 1] = new Long(
								column.nextValue);
					}
					column.nextValue += column.step;
					file.writeInt(offset, column.nextValue);
					// lastAutoIncrement is the value just handed out, before the step is added.
					options.lastAutoIncrement = column.nextValue - column.step;

				} finally {
					RangeLock.release(lock);
				}
				// When generated keys are requested and the list names this column, or is empty,
				// this column gives the key name and value.
				if (ResultKeys.isRequested(types)) {
					final Column located[] = (Column[]) types.columns;

					if (located.length == 0
							|| Bytes.indexOf(located, column) >= 0) {
						keyName = column.getDisplayName(charset);
						rowid = options.lastAutoIncrement;
					}

				}

			}
		}

		final Transaction transaction = source.getTransaction();
		final boolean gettableLock;
		// Event types 2, 4 and 8 at depth 0 stage the row in the cursor source instead of writing
		// it. Every other case, nested transactions included, writes directly under locks.
		switch (source.getEventType()) {
		case 2:
		case 4:
		case 8:
			if (transaction.depth == 0) {
				gettableLock = false;
				break;
			}
			// nested transactions write directly
		default:
			gettableLock = true;
			break;
		}

		final Row row = newRow(recordBuf);
		setValues(row, columns, vals, timeout, charset);
		applyDefaults(row, source.getEventType(), options);

		RangeLock dataLock = null;
		if (gettableLock) {
			// waitHeaderLock only waits in lock mode 256.
			beginWrite(source);
			waitHeaderLock(timeout);

			final long[] lockKey = new long[1];
			dataLock = appendLocked(lockKey, transaction, timeout);
			rowno = lockKey[0];

		} else {
			rowno = ((CursorSource) source).nextRecordNo();
		}

		if (ResultKeys.isRequested(types)) {
			// Identity comparison: keyName keeps this literal until an auto-increment column
			// replaces it.
			if (keyName == "_rowid_") {
				// Without an auto-increment key, an empty column list returns the record number. A
				// non-empty list sets types.columns to null, and the second isRequested check then
				// decides whether a key row is still added.
				if (((Column[]) types.columns).length == 0)
					rowid = rowno;
				else
					types.columns = null;
			}
			if (ResultKeys.isRequested(types)) {
				if (types.rows == null) {
					types.info = new ColumnInfo(null, 0,
							keyName, -5, 0, 11, 0, 0, null);
					types.rows = new ObjectList(1);
				}
				types.rows.add(new Object[]{Convert
						.toLongObject(rowid)});

			}

		}
		try {
			try {
				if (indexManager != null) {
					indexManager.checkUnique(source, this, rowno, null, row,
							timeout, options.typeFlags, charset);
				}
				// A record number of 0 or less skips the write; only the queued change below
				// remains.
				if (rowno > 0) {
					// With maxFileSize 0 or less, the limit is Integer.MAX_VALUE. The record must
					// end within the limit, so with recordSize 50 its offset may be at most the
					// limit minus 50.
					if (options.maxFileSize <= 0)
					{
						if (recordOffset(rowno) > Integer.MAX_VALUE - recordSize)
							throw Errors.create("Table file " + file + " can't beyond a maximum file size of 2GB.", 786950);
					}else
					if (recordOffset(rowno) > options.maxFileSize - recordSize)
						throw Errors.create("Table file " + file + " can't beyond a maximum file size of "+options.maxFileSize+".", 786950);

					if (indexManager != null)
						try {
							indexManager.insertKeys(this, rowno, row, timeout,
									options.typeFlags, charset);
						} catch (final SQLException e) {
							final SQLException se = Errors.create(
									"Failed to insert new record into table "
											+ getName()
											+ " because of duplicate key or corrupted index file:"
											+ e.getMessage(),
									143360);
							se.setNextException(e);
							throw se;
						}

					file.writeAll(recordOffset(rowno), row
							.getBytes());
					if (getChangeLog() != null)
						getChangeLog().onInsert(rowno, row,
								options.typeFlags, charset);
				}

				// At depth 0, cursor sources record the change and also queue it, while event type
				// 1 only queues it. dataLock is handed to the PendingChange and set to null, so
				// the finally block doesn't release it.
				if (transaction.depth == 0) {
					switch (source.getEventType()) {
					case 2:
					case 4:
					case 8:
						((CursorSource) source).addChange(64,
								new ChangeRecord(rowno, rowBuffer,
										row));
						// the change is also queued for commit
					case 1:
						transaction.add(new PendingChange(source,
								dataLock, 64, rowno, null, row,
								options.typeFlags,
								options.timeout, charset));
						dataLock = null;
						break;
					default:
						break;
					}
					if (gettableLock)
						endWrite(source);
				}

				return rowno;
			} catch (final SQLException e) {
				// A reserved slot is given back where possible, and rollbackAppend errors are
				// dropped so the original error is the one reported.
				if (rowno > 0)
					try {
						rollbackAppend(rowno, timeout);
					} catch (final SQLException e1) {

					}
				throw Errors.wrap("Failed to insert a new record into table  "
						+ getName() + ":" + e.getMessage(), e);
			}
		}
		finally{
			unlockRecord(rowno, dataLock);
		}

	}

	/**
	 * Record n starts after the header: headerLength 296 and recordSize 50 put record 3 at 296 + 2
	 * * 50 = 396. n must be 1 or more to address a record.
	 */
	private long recordOffset(final long recNo) {
		return headerLength + (recNo - 1) * recordSize;
	}

	/**
	 * Fills buffer with up to requested consecutive records starting at recno, and stores each
	 * record number. For transactions at lock level 2, 4 or 8, each requested record must not be
	 * locked by another session, unless buffer.skipLockCheck is set.
	 */
	@Override
	protected void readRecords(final ResultCursor rs, long recno,
			final RecordBuffer buffer, final int requested, final Options options)
			throws SQLException {
		checkOpen();
		final Transaction transaction = rs == null ? null : rs
				.getTransaction();
		if (transaction != null) {
			switch (transaction.lockLevel) {
			case 2:
			case 4:
			case 8:
				if (buffer.skipLockCheck)
					break;
				for (int i = 0; i < requested; i++)
					if (isLockedByOther(transaction, recno + i,
							options.timeout))
						throw Errors.create("Failed to read Record of "
								+ (recno + i) + " in " + getName()
								+ " since it has been locked by another process",
								721152);
				break;
			default:
				break;
			}
		}
		int count = requested;
		buffer.count = 0;
		try {
			// records appended by other sessions become visible here
			if (recno > recordCount && getLockMode() != 4096)
				getRecordCountLocked(true, options.timeout);
			// Clamps to the records that exist. With 10 records, recno 9 and count 5, only 2 are
			// read; a recno past the end returns an empty buffer.
			if (recno + count > recordCount + 1)
				if (recordCount + 1 <= recno)
					return;
				else
					count = (int) (recordCount + 1 - recno);

			// Reading stops at a short read. If nothing at all was read, the cached count is
			// lowered to recno - 1.
			while (buffer.count < count && file.read(recordOffset(recno), buffer.getBytes(buffer.count), 0, recordSize) >= recordSize) {
				buffer.recnos[buffer.count] = recno;
				recno++;
				buffer.count++;
			}
			if (buffer.count < 1)
				setRecordCount(recno - 1);
		} catch (final SQLException e) {
			throw Errors.wrap("Failed to go Record " + recno + " of table "
					+ getName() + ":" + e.getMessage(), e);
		}
	}

	/**
	 * Applies a staged change from a source with event type 2, 4 or 8; other sources return at
	 * once because their changes were already written. An insert (64) first gets a real slot from
	 * appendLocked. Index maintenance runs before the record is written, and the change log is
	 * updated after.
	 */
	@Override
	public void commitRecord(final PendingChange ev) throws SQLException {
		switch (ev.source.getEventType()) {
		case 2:
		case 4:
		case 8: {
			checkOpen();
			beginWrite(ev.source);
			waitHeaderLock(ev.timeout);

			final long oldRecNo = ev.getRecordNo();
			if (ev.type == 64) {
				final long[] lockKey = new long[1];
				ev.lock = appendLocked(lockKey, ev.source.getTransaction(),
						ev.timeout);
				ev.recordId = Convert.toRowId(lockKey[0]);
			}

			try {
				if (indexManager != null) {
					// Uniqueness is checked for every change type except delete (68).
					if (ev.type != 68)
						indexManager.checkUnique(ev.source, this, oldRecNo,
								ev.oldRow, ev.newRow, ev.timeout,
								ev.flags, ev.charset);
					try {
						switch (ev.type) {
						case -68:
							if (suppressEvents)
								break;
							indexManager.insertKeys(this, ev.getRecordNo(),
									ev.newRow, ev.timeout, ev.flags,
									ev.charset);
							break;
						case 64:
							indexManager.insertKeys(this, ev.getRecordNo(),
									ev.newRow, ev.timeout, ev.flags,
									ev.charset);
							break;
						case 67:
							indexManager.updateKeys(this, ev.getRecordNo(), ev.oldRow,
									ev.newRow, ev.timeout, ev.flags,
									ev.charset);
							break;
						case 68:
							if (suppressEvents)
								break;
							indexManager.deleteKeys(this, ev.getRecordNo(), ev.oldRow,
									ev.timeout, ev.flags,
									ev.charset);
							break;
						default:
							break;
						}
					} catch (final SQLException sqlex) {
						final SQLException se = Errors.create(
								"Failed to commit Record " + ev.recordId
										+ " of table " + getName()
										+ " because of index issues:"
										+ sqlex.getMessage(),
								262144);
						se.setNextException(sqlex);
						throw se;
					}
				}

				switch (ev.type) {
				case -68:
				case 64:
				case 67:
				case 68:
					file.write(recordOffset(ev.getRecordNo()),
							ev.getNewBytes(), 0, recordSize);
					break;
				default:
					break;
				}

				endWrite(ev.source);

				if (getChangeLog() != null)
					switch (ev.type) {
					case -68:
					case 64:
						getChangeLog().onInsert(ev.getRecordNo(),
								ev.newRow, ev.flags, ev.charset);
						break;
					case 67:
						getChangeLog().onUpdate(ev.getRecordNo(),
								ev.oldRow, ev.newRow,
								ev.flags, ev.charset);
						break;
					case 68:
						getChangeLog()
								.onDelete(ev.getRecordNo(),
										ev.oldRow, ev.flags,
										ev.charset);
						break;
					default:
						break;
					}
				return;

			} catch (final SQLException sqlex) {
				// For a failed insert, the slot is given back, its lock is released and recordId
				// is restored to the staged number; errors during this are ignored.
				if (ev.type == 64)
					try {
						rollbackAppend(ev.getRecordNo(), ev.timeout);
						unlockRecord(ev.recordId, ev.lock);
						ev.lock = null;

						ev.recordId = Convert.toRowId(oldRecNo);
					} catch (final SQLException e1) {
					}
				final SQLException se = Errors.create("Failed to commit Record "
						+ ev.recordId + " of table " + getName() + ":"
						+ sqlex.getMessage(), 262144);
				se.setNextException(sqlex);
				throw se;
			}
		}
		default:
			return;
		}

	}

	/**
	 * For sources with event type 2, 4 or 8, a rollback that isn't first-level only asks the
	 * cursor to undo the change and releases the lock. First-level rollbacks and other sources
	 * restore the file: index changes are reversed, inserts and recalls get just the deletion mark
	 * written, and updates and deletes get their old bytes back.
	 */
	@Override
	public void rollbackRecord(final PendingChange ev, final boolean firstlevel) throws SQLException {
		switch (ev.source.getEventType()) {
		case 2:
		case 4:
		case 8:
			if (firstlevel)
				break;
			((CursorSource) ev.source).undo(ev);
			unlockRecord(ev.recordId, ev.lock);
			ev.lock = null;
			return;
		default:
			break;
		}
		checkOpen();
		beginWrite(ev.source);
		waitHeaderLock(ev.timeout);
		try {
			if (indexManager != null) {
				// Uniqueness is checked when old rows are restored, not when inserted or recalled
				// rows are removed.
				if (ev.type != 64 && ev.type != -68)
					indexManager.checkUnique(ev.source, this, ev.recordId,
							ev.newRow, ev.oldRow, ev.timeout,
							ev.flags, ev.charset);
				try {

					switch (ev.type) {
					case -68:
						if (suppressEvents)
							break;
						indexManager.deleteKeys(this, ev.getRecordNo(), ev.newRow,
								ev.timeout, ev.flags,
								ev.charset);
						break;
					case 64:
						indexManager.deleteKeys(this, ev.getRecordNo(), ev.newRow,
								ev.timeout, ev.flags,
								ev.charset);
						break;
					case 67:
						indexManager.updateKeys(this, ev.getRecordNo(), ev.newRow,
								ev.oldRow, ev.timeout, ev.flags,
								ev.charset);
						break;
					case 68:
						if (suppressEvents)
							break;
						indexManager.insertKeys(this, ev.getRecordNo(),
								ev.oldRow, ev.timeout, ev.flags,
								ev.charset);
						break;
					default:
						break;
					}
				} catch (final SQLException sqlex) {
					final SQLException se = Errors.create(
							"Failed to rollback Record " + ev.recordId
									+ " of table " + getName()
									+ " because of index issues:"
									+ sqlex.getMessage(),
							262144);
					se.setNextException(sqlex);
					throw se;

				}
			}

			switch (ev.type) {
			case -68:
			case 64:

				ev.getNewBytes()[0] = '*';

				file.write(recordOffset(ev.getRecordNo()),
						ev.getNewBytes(), 0, 1);
				break;
			case 67:
			case 68:
				file.write(recordOffset(ev.getRecordNo()),
						ev.getOldBytes(), 0, recordSize);
				break;
			default:
				break;
			}

			endWrite(ev.source);
			if (getChangeLog() != null)
				switch (ev.type) {
				case -68:
				case 64:
					getChangeLog().onDelete(ev.getRecordNo(),
							ev.newRow, ev.flags, ev.charset);
					break;
				case 67:
					getChangeLog().onUpdate(ev.getRecordNo(),
							ev.newRow, ev.oldRow,
							ev.flags, ev.charset);
					break;
				case 68:
					getChangeLog().onInsert(ev.getRecordNo(),
							ev.oldRow, ev.flags,
							ev.charset);
					break;
				default:
					break;
				}
		} catch (final SQLException e) {
			final SQLException se = Errors.create("Failed to rollback Record "
					+ ev.recordId + " of table " + getName() + ":"
					+ e.getMessage(), 262144);
			se.setNextException(e);
			throw se;
		} finally {
			unlockRecord(ev.recordId, ev.lock);
			ev.lock = null;
		}
	}

	/**
	 * Updates columns of one record and returns rowno. Columns come either as a flat list or as
	 * lists of columns, each of which takes an Object[] of matching length. Unchanged values are
	 * dropped, and the call ends early when nothing is left or the new record equals the stored
	 * one.
	 */
	@Override
	protected long updateRow(final DataSource source, final long rowno,
			final Object columnsOrLists, Object newValues[], final Object expressions[],
                             final int[] subIndexes, final boolean logicalDelete, final Options options,
                             final String charset) throws SQLException {
		// A logical delete happens first; with no valueList to set, the call ends there.
		if (logicalDelete) {
			setDeleted(source, rowno, true, options, charset);
			if (newValues.length == 0)
				return rowno;
		}

		checkOpen();

		final Transaction transaction = source.getTransaction();
		final boolean gettableLock;
		switch (source.getEventType()) {
		case 2:
		case 4:
		case 8:
			if (transaction.depth == 0) {
				gettableLock = false;
				break;
			}
			// nested transactions write directly
		default:
			gettableLock = true;
			break;
		}

		int i;
		final Row storedRow = newEmptyRow();
		final Row updatedRow = newEmptyRow();

		if (gettableLock) {
			beginWrite(source);
			waitHeaderLock(options.timeout);
		}
		RangeLock lock = null;
		// Direct writers need a valid record number. Cursor sources may pass other numbers, which
		// are then not locked.
		if (rowno >= 1
				&& isValidRecord(rowno, options)) {

			lock = lockRecord(transaction, rowno, false,
					options.timeout);
		} else if (gettableLock)
			throw Errors.create(
					"Failed to update data because of an invalid record number: "
							+ rowno + "!", 393216);
		try {
			readRecordInto(source, rowno, storedRow, gettableLock);
			updatedRow.copyFrom(storedRow);

			Column[] columns;
			if (columnsOrLists instanceof Column[]) {
				columns = (Column[]) columnsOrLists;
				if (subIndexes != null) {
					for (int j = 0; j < subIndexes.length; j++)
						newValues[subIndexes[j]] = Evaluator
								.evaluate(expressions[subIndexes[j]], options.typeFlags,
										charset);
				}
			} else {
				// An inner list of length 1 takes its value as is. Longer lists need an Object[]
				// of the same length, which is flattened into columnList and valueList, so a list
				// (a, b) with {1, 2} becomes a = 1 and b = 2.
				final Column[][] columnLists = (Column[][]) columnsOrLists;
				if (subIndexes != null) {
					for (int j = 0; j < subIndexes.length; j++) {
						if (expressions[subIndexes[j]] instanceof BatchValue) {
							final BatchValue batch = (BatchValue) expressions[subIndexes[j]];
							newValues[subIndexes[j]] = batch
									.expand(columnLists[subIndexes[j]].length,
											options.typeFlags, charset);
						} else
							newValues[subIndexes[j]] = Evaluator
									.evaluate(expressions[subIndexes[j]], options.typeFlags,
											charset);
					}
				}
				final ObjectList columnList = new ObjectList(columnLists.length
						* columnLists[0].length);
				final ObjectList valueList = new ObjectList(columnLists.length
						* columnLists[0].length);
				for (i = 0; i < columnLists.length; i++)
					if (columnLists[i].length == 1) {
						columnList.add(columnLists[i][0]);
						valueList.add(newValues[i]);
					} else
					{
						if (!(newValues[i] instanceof Object[])) {
							throw Errors
									.create(
											"Update batch column list need "
													+ columnLists[i].length
													+ " values",
											139299);
						}
						final Object[] listValues = (Object[]) newValues[i];
						if (listValues.length != columnLists[i].length)
							throw Errors.create(
									"The value count of update batch column list should be "
											+ columnLists[i].length + ", not "
											+ listValues.length,
									139299);
						for (int k = 0; k < columnLists[i].length; k++) {
							columnList.add(columnLists[i][k]);
							valueList.add(listValues[k]);
						}
					}
				columns = new Column[columnList.size()];
				columnList.copyInto(columns);
				newValues = valueList.toArray();
			}
			// drop the columns whose value doesn't change
			for (i = 0; i < columns.length; i++) {
				if (Convert.valuesEqual(getColumnValue(storedRow, columns[i], options.typeFlags,
						charset), newValues[i], false, charset)) {
					columns = (Column[]) Bytes.removeAt(columns, i);
					newValues = Bytes.removeAt(newValues, i);
					// i is stepped back after each removal so the column that moved into this slot
					// is checked too.
					i--;
				}
			}

			// For auto-increment columns in the update, a value at or above the stored next value
			// is kept and moves the next value to value + step. A lower value is dropped from the
			// update, leaving the column as it was.
			if (indexedFields != null)
				for (i = 0; i < indexedFields.length; i++) {
					final DbfColumn column = indexedFields[i];

					final int idx = Column.indexOf(columns,
							column);
					if (idx >= 0) {
						RangeLock tableLock = null;
						try {
							final int offset1 = headerLength(hasExtendedHeader)
									+ fieldDescLength(hasExtendedHeader)
									* column.getIndex();

							final int offset = hasExtendedHeader ? offset1 + 0x2A
									: offset1 + 0x13;

							tableLock = lockTable(false, options.timeout);

							column.nextValue = file
									.readInt(offset);

							final int value = Convert.toInt(newValues[idx],
									charset);
							if (value >= column.nextValue) {
								column.nextValue = value
										+ column.step;
								file.writeInt(offset,
										column.nextValue);
								options.lastAutoIncrement = column.nextValue
										- column.step;
							} else {
								columns = (Column[]) Bytes
										.removeAt(columns, idx);
								newValues = Bytes.removeAt(newValues,
										idx);
							}

						} finally {
							RangeLock.release(tableLock);
						}

					}

				}
			if (columns.length == 0) {
				return rowno;
			}

			setValues(updatedRow, columns, newValues, options.timeout,
					charset);

			applyDefaults(updatedRow, source.getEventType(), options);

			// The record is written only if its bytes differ after defaults are applied.
			if (storedRow.equals(updatedRow)) {
				return rowno;
			}
			if (indexManager != null)
				indexManager.checkUnique(source, this, rowno, storedRow,
						updatedRow, options.timeout, options.typeFlags,
						charset);

			// Only direct writers touch the indexes and the file here; staged sources do so at
			// commit.
			if (gettableLock) {

				if (indexManager != null) {
					indexManager.updateSelectedKeys(
							this,
							indexManager.selectIndexes(this, columns, true),
							rowno, storedRow, updatedRow,
							options.timeout, options.typeFlags, charset);

				}

				file.writeAll(recordOffset(rowno), updatedRow
						.getBytes());
				if (getChangeLog() != null)
					getChangeLog().onColumnsUpdate(
							getChangeLog().selectColumns(this, columns,
									false), rowno,
							storedRow, updatedRow, options.typeFlags,
							charset);
			}

			if (transaction.depth == 0) {
				switch (source.getEventType()) {
				case 2:
				case 4:
				case 8:
					((CursorSource) source).addChange(67, new ChangeRecord(
							rowno, storedRow, updatedRow));
					// the change is also queued for commit
				case 1:
					transaction.add(new PendingChange(source, lock,
							67, rowno, storedRow, updatedRow,
							options.typeFlags, options.timeout,
							charset));
					lock = null;
					break;
				default:
					break;
				}
				if (gettableLock) {
					endWrite(source);

				}
			}
			return rowno;
		} finally {
			unlockRecord(rowno, lock);
		}
	}

	/**
	 * Marks a record deleted (disposition true) or recalls it, and returns true also when the
	 * record already has that state. Direct writers update the indexes, deleting keys or inserting
	 * them on recall, unless suppressEvents is set, and then write the record. Cursor sources
	 * queue change type 68 or -68 instead.
	 */
	@Override
	protected boolean setDeleted(final DataSource source, final long rowno,
			final boolean disposition, final Options options, final String charset)
			throws SQLException {

		checkOpen();

		final Transaction transaction = source.getTransaction();
		final Row storedRow = newEmptyRow();
		final boolean gettableLock;

		switch (source.getEventType()) {
		case 2:
		case 4:
		case 8:
			if (transaction.depth == 0) {
				gettableLock = false;
				break;
			}
			// nested transactions write directly
		default:
			gettableLock = true;
			beginWrite(source);
			waitHeaderLock(options.timeout);
			break;
		}

		RangeLock lock = null;
		if (rowno >= 1
				&& isValidRecord(rowno, options)) {
			lock = lockRecord(transaction, rowno, false,
					options.timeout);
		} else if (gettableLock)
			throw Errors.create("Failed to "
					+ ((disposition) ? "delete" : "recall")
					+ " because of an invalid record number: " + rowno + "!",
					393216);
		try {
			try {
				readRecordInto(source, rowno, storedRow, gettableLock);
				if (isDeleted(storedRow) == disposition)
					return true;

				final Row changedRow = newEmptyRow();
				changedRow.copyFrom(storedRow);
				// With clearDeleted, the whole record is replaced by the blank template, whose
				// first byte is the deletion mark; otherwise only the first byte changes.
				if (disposition) {
					if (options.clearDeleted)
						changedRow.copyFrom(rowBuffer);
					else
						changedRow.getBytes()[0] = '*';
				} else
					changedRow.getBytes()[0] = (byte) ' ';

				// A recall can collide with an existing key, so uniqueness is checked only when
				// recalling.
				if (indexManager != null && !disposition && !suppressEvents)
					indexManager.checkUnique(source, this, rowno, null, changedRow,
							options.timeout, options.typeFlags, charset);
				if (gettableLock) {

					if (indexManager != null && !suppressEvents) {
						try {

							if (disposition) {
								indexManager.deleteKeys(this, rowno, storedRow, options.timeout, options.typeFlags, charset);
							} else
								indexManager.insertKeys(this, rowno, changedRow, options.timeout, options.typeFlags, charset);

						} catch (final SQLException sqlex) {
							final SQLException se = Errors
									.create(
											"Failed to "
													+ ((disposition) ? "delete"
															: "recall")
													+ " Record "
													+ rowno
													+ " of table "
													+ getName()
													+ " because of index issues:"
													+ sqlex.getMessage(),
											143360);
							se.setNextException(sqlex);
							throw se;
						}

					}
					if (options.clearDeleted) {
						changedRow.copyFrom(rowBuffer);
						file.writeAll(recordOffset(rowno), changedRow
								.getBytes());

					} else {
						file.write(recordOffset(rowno), changedRow
								.getBytes(), 0, 1);
					}

					if (getChangeLog() != null)
						if (disposition)
							getChangeLog().onDelete(rowno, changedRow, options.typeFlags,
									charset);
						else
							getChangeLog().onInsert(rowno, changedRow, options.typeFlags,
									charset);
				}

				if (transaction.depth == 0) {
					switch (source.getEventType()) {
					case 2:
					case 4:
					case 8:
						((CursorSource) source).addChange(
								(disposition) ? 68
										: -68, new ChangeRecord(
										rowno, storedRow, changedRow));
						// the change is also queued for commit
					case 1:
						transaction.add(new PendingChange(source, lock,
								(disposition) ? 68
										: -68, rowno, storedRow, changedRow,
								options.typeFlags, options.timeout,
								charset));
						lock = null;
						break;
					default:
						break;
					}
					if (gettableLock) {
						endWrite(source);
					}
				}

				return true;

			} catch (final SQLException e) {
				throw Errors.wrap("Failed to "
						+ ((disposition) ? "delete" : "recall") + " Record "
						+ rowno + " of table " + getName() + ":" + e.getMessage(), e);
			}
		}finally{
			unlockRecord(rowno, lock);
		}

	}

	/**
	 * Writes a memo value into its field of buf. 'V' values shorter than field length - 2 bytes
	 * stay inline. Longer ones, cut to 65535 bytes, keep field length - 6 bytes inline and put the
	 * rest in the memo file; the full length goes in the last two bytes. Other memo types store
	 * only a pointer, through writeMemoPointer.
	 */
	private static void writeMemoField(final byte[] buf, final MemoFile memo,
			final DbfColumn column, final boolean entryFormat, final Object value,
			final int memoSize, final String charset) throws SQLException {
		// A null memo blanks the field: spaces for 10-byte text pointers (memo kinds other than
		// 0x04, or no memo file) and for 'V', zeros otherwise.
		if (value == null) {
			int blankvalue = 0;
			if (column.getLength() == 10 && (memo == null || memo.table.getKind() != 0x04)
					|| column.type == 'V')
				blankvalue = ' ';

			for (int i = 0; i < column.getLength(); i++)
				buf[column.offset + i] = (byte) blankvalue;
		} else {
			if (memo == null)
				throw Errors.create(
						"You should use \"repair\" value for missingMemoFile properity, otherwise you can't write memo value.",
						139264);
			if (column.type == 'V') {
				byte[] forDbt = encodeValue(column, value, charset);

				if (forDbt.length > 65535)
					forDbt = Bytes.subArray(forDbt, 0, 65535);
				if (forDbt.length < column.getLength() - 2)
					writeRawValue(buf, 0, column, entryFormat,
							forDbt, charset);
				else {
					// the remainder goes to the memo file
					System.arraycopy(forDbt, 0, buf, column.offset, column
							.getLength() - 6);
					ByteCodec.writeInt(memo.writeMemo(column,
							Bytes.subArray(forDbt, column.getLength() - 6,
									forDbt.length - (column.getLength() - 6)),
							charset, memoSize), buf,
							column.offset + column.getLength() - 6, 4);
				}
				ByteCodec.writeInt(forDbt.length, buf, column.offset
						+ column.getLength() - 2, 2);
			} else {
				writeMemoPointer(memo, memo.writeMemo(column, value, charset,
						memoSize), column, value, buf, column.offset, column
						.getLength(), charset);
			}
		}
	}

	/**
	 * locale is passed as writeMemoField's memoSize and displayLang as its charset, with
	 * hasExtendedHeader as the entry format.
	 */
	@Override
	protected void writeMemoColumn(final Row row, final Column c, final Object v,
			final int locale, final String displayLang) throws SQLException {
		writeMemoField(row.getBytes(), memoFile, (DbfColumn) c, hasExtendedHeader, v,
				locale, displayLang);
	}

	/**
	 * Fixed-width columns go through writeFieldBytes, which also maintains the column's null bit.
	 */
	@Override
	protected void writeColumnValue(final Row row, final Column c, final Object v,
			final String charset) throws SQLException {

		writeFieldBytes(row.getBytes(), (DbfColumn) c, v, charset);
	}

	/**
	 * Turns a value into the bytes stored for memo-type columns; byte arrays pass through and null
	 * gives null. Serializable non-strings in '0', 'B', 'G' and 'P' columns are serialized. 'A'
	 * values are converted to the element type and written with ObjectCodec, 'J' and 'X' store
	 * text, and 'j' stores JsonCodec's binary encoding.
	 */
	protected final static byte[] encodeValue(final DbfColumn myColumn, Object v,
			final String displayLang) throws SQLException {

		byte data[] = null;

		if (v != null)
			if (v instanceof byte[]) {
				data = (byte[]) v;
			} else {

				switch (myColumn.type) {
				case '0':
				case 'B':
				case 'G':
				case 'P':
					// Strings and non-Serializable values use Convert.toBytes; if that conversion
					// fails, data stays null and the error below is raised.
					if (v instanceof Serializable
							&& !(v instanceof String))
						data = Convert.serialize((Serializable) v, 1024);
					else {
						try {
							data = Convert.toBytes(v, displayLang);
						} catch (final SQLException sqlex) {

						}
					}
					if (data == null)
						throw Errors.create(
								"Types.BLOB and Types.JAVA_OBJECT can't accept "
										+ v.getClass().getName() + ": " + v
										+ " as value.",
								139264);
					break;
				case 'A': {
					final Object obj = Evaluator.convert(myColumn.getElementType(), v,
							false, displayLang);
					final ObjectCodec mb = new ObjectCodec();
					mb.write(obj);
					data = mb.toByteArray();
					break;
				}
				case 'J':
					if (!(v instanceof JsonValue))
						v = JsonParser.parse(
								Convert.asString(v, displayLang), false,
								false);
					data = Convert.toBytes(v.toString(), displayLang);
					break;
				case 'M':
				case 'V':
					try {
						data = Convert.toBytes(v, displayLang);
					} catch (final SQLException e) {
						throw Errors
								.create("Types.VARCHAR can't accept "
										+ v.getClass().getName() + ": " + v
										+ " as value.",
										139264);
					}

					break;
				case 'X': {
					Object d;
					if (v instanceof XmlNode) {
						final TextBuffer rs = new TextBuffer();
						try {
							((XmlNode) v).writeTo(null, rs,
									displayLang);
							d = rs;
						} catch (final SQLException sqlex) {
							throw new Error(sqlex.getMessage());
						}
					} else {
						d = Convert.asString(v, displayLang);
						try {
							d = XmlParser.parse((String) d);
						} catch (final SQLException sqlex) {
							d = XmlParser.parseLenient((String) d);
						}
					}
					data = Convert.toBytes(d.toString(), displayLang);
					break;
				}
				case 'j':
					if (!(v instanceof JsonValue))
						v = JsonParser.parse(
								Convert.asString(v, displayLang), false,
								false);
					data = JsonCodec.encode((JsonValue) v,
							JsonOptions.defaults());
					break;
				default:
					throw Errors.create(
							"Error: column "
									+ myColumn.getDisplayName(displayLang)
									+ " can't accept "
									+ v
									+ " as value because it has an unkown type '"
									+ myColumn.type + "'.",
							139264);
				}
			}

		return data;
	}

	/**
	 * Writes the value, then the column's null bit. For type 0x32 'V' and 'Q' the bit is set
	 * whenever the byte count written differs from the field length. Otherwise a zero-byte write
	 * counts as null unless it came from a non-null value in a 'C' column.
	 */
	private int writeFieldBytes(final byte bytes[], final DbfColumn column, final Object v,
			final String charset) throws SQLException {
		final int writeCount = writeRawValue(bytes, 0, column, hasExtendedHeader, v, charset);
		if (column.nullable) {
			boolean isNull = false;
			if (fileType == 0x32
					&& (column.type == 'V' || column.type == 'Q')) {
				// a value shorter than the field marks a stored length
				if (writeCount != column.getLength())
					isNull = true;
			} else if (writeCount == 0
					&& (v == null || column.type != 'C')) {
				isNull = true;
			}
			setNullBit(bytes, nullFlagsOffset, column.nullBit, isNull);
		}
		return writeCount;

	}

	/**
	 * Encodes a value into a fixed field and returns the number of value bytes written, not
	 * counting padding. null blanks the field and returns 0. Integers, logicals, currency and
	 * 8-byte values are written directly; other types produce bytes in forDbt, which the code
	 * after the encode block copies and pads.
	 */
	private final static int writeRawValue(final byte buf[], final int offset,
			final DbfColumn column, final boolean entryFormat, final Object v,
			final String charset) throws SQLException {
		byte[] forDbt = null;
		if (v == null) {
			if (!blankField(buf, offset, column))
				throw Errors.create("You can't use "
						+ (v == null ? "null" : v.getClass().getName())
						+ " for " + column.getDisplayName(charset) + ".",
						139264);
			return 0;
		}
		int strpos = offset + column.offset;
		encode: {
			if (v instanceof byte[])
				forDbt = (byte[]) v;
			else {
				switch (column.type) {
				case '+':
				case 'I': {
					final int value = Convert.toInt(v, charset);
					// entryFormat integers go through the sign-flip encoding and then the common
					// copy path.
					if (entryFormat) {
						forDbt = encodeSignMagnitudeInt(value);
						break encode;
					}
					ByteCodec.writeInt(value, buf, strpos, 4);
					return 4;
				}
				case '1':
				case '2':
				case 'C':
				case 'Q':
				case 'V':
				case 'c':
					forDbt = Convert.toBytes(v, charset);
					break encode;
				case '@':
				case 'T':
					forDbt = entryFormat ? encodeDoubleDate(Convert.toTimestampValue(v, charset, null))
							: encodeDateTimeFields(Convert.toTimestampValue(v, charset, null));
					break encode;
				case 'B':
					if (entryFormat)
						break encode;
					break;
				case 'D':
				case 'd':
					forDbt = DateCodec.encode(Convert.toDateValue(v, charset,
							null));
					break encode;
				case 'F':
				case 'N':
				case 'f':
				case 'n':
					// Numbers become right-aligned text of the field length at the column's scale;
					// null from TextCodec.format means the value doesn't fit.
					forDbt = TextCodec.format(Convert.toDecimal(v,
							column.getScale(), charset), column.getLength(), true);
					if (forDbt == null)
						throw Errors.create("Overflow Error: Can't set "
								+ column.getDisplayName(charset) + " with " + v
								+ "!", 139264);
					break encode;
				case 'L':
				case 'l':
					buf[strpos] = Convert.toBoolean(v, charset) ? (byte) 'T' : (byte) 'F';
					return 1;
				case 'O':
					break;
				case 'Y': {
					final long value;
					// Currency is stored as an 8-byte integer of units, taken from Money or from
					// Convert.toCurrencyUnits.
					if (v instanceof Money)
						value = ((Money) v).getValue();
					else
						value = Convert.toCurrencyUnits(v, charset);
					ByteCodec.writeLong(value, buf, strpos, 8);
					return 8;
				}
				default:
					throw Errors
							.create("Error: column "
									+ column.getDisplayName(charset)
									+ " can't accept "
									+ v
									+ " as value because it has an unkown type '"
									+ column.type + "'.",
									139264);
				}
				// 'B' and 'O' are stored as 8-byte values
				final long value2 = Convert.toLongValue(v, charset, null);
				if (!entryFormat) {
					ByteCodec.writeLong(value2, buf, strpos, 8);
					return 8;
				}
				forDbt = encodeSignMagnitudeLong(value2);
			}
		}

		// Text pads with spaces. BINARY and VARBINARY pad with zeros, and VARBINARY first writes a 1-byte
		// length (2 bytes above 255), which readTypedValue reads back.
		byte b = ' ';
		int valueLen = forDbt.length;
		int fieldLen = column.getLength();
		if (column.type != 'V' && column.type != 'Q') {
			if (column.getSqlType() == Types.BINARY
					|| column.getSqlType() == Types.VARBINARY) {
				b = 0;
				if (column.getSqlType() == Types.VARBINARY) {
					// the stored length precedes the value
					final int lengthBytes = fieldLen > 255 ? 2 : 1;
					// For example, a 300-byte VARBINARY field uses 2 length bytes, so a 400-byte
					// value is cut to 298 bytes.
					if (valueLen >= fieldLen - lengthBytes)
						valueLen = fieldLen - lengthBytes;

					ByteCodec.putInt(valueLen, buf, strpos, lengthBytes);
					strpos += lengthBytes;
					fieldLen -= lengthBytes;
				}
			}
		} else if (valueLen <= fieldLen - 1) {
			// the last byte keeps the length of a shorter value
			ByteCodec.putInt(valueLen, buf,
					strpos + fieldLen - 1, 1);
		} else {
			valueLen = fieldLen;
		}
		// A value longer than the field is cut to fit, and the field length is returned.
		if (valueLen >= fieldLen) {
			System.arraycopy(forDbt, 0, buf, strpos, fieldLen);
			valueLen = fieldLen;
		} else {
			System.arraycopy(forDbt, 0, buf, strpos, valueLen);
			for (int i = valueLen; i < fieldLen; i++)
				buf[strpos + i] = b;
		}
		return valueLen;
	}

	protected int getMemoType() {
		return memoType;
	}

	protected String getMemoFileName() {
		return memoFileName;
	}

	/**
	 * Builds the index manager on first use. It can still be null when the catalog has indexes
	 * disabled.
	 */
	@Override
	protected IndexManager getIndexManager(final int lockType, final Options options)
			throws SQLException {

		ensureIndexes(true, lockType, options);
		return indexManager;
	}

	/**
	 * Sets up the alias map and the cache once. When the map is empty, it fills it with RECNO()
	 * (-2), _rowid_ (-1) and, if indexes are enabled, the indexes DBFIndex.buildIndex finds. In
	 * lock mode 32, types other than 0x30..0x32 also add lock mode 64, except type 0x03 with the
	 * dbc flag set and at least one CompactIndex.
	 */
	protected void ensureIndexes(final boolean hasIndexSupport,
			final int lockType, final Options options) throws SQLException {
		if (!hasIndexSupport)
			return;
		if (getAliasMap() == null) {
			setAliasMap(new AliasMap());
			tableCache = new TableCache(options.cacheOption);
		}
		if (hasIndexSupport && getAliasMap().size() == 0) {
			checkOpen();
			synchronized (getAliasMap()) {
				getAliasMap().clear();

				getAliasMap().put("RECNO()", -2);
				getAliasMap().put("_rowid_", -1);

				if (getCatalog().isIndexEnabled())
					indexManager = DBFIndex.buildIndex(this, getAliasMap(),
							dbcFlag, lockType, getLockMode(), options);
				if (getLockMode() == 32)
					switch (fileType) {
					case 0x30:
					case 0x31:
					case 0x32:
						break;
					default: {
						boolean flag = fileType != 0x03 || !dbcFlag
								|| indexManager == null;

						if (!flag) {
							flag = true;
							search: for (int i = 0; i < indexManager.indexes.length; i++)
								for (int j = 0; j < indexManager.indexes[i].length; j++)
									if (indexManager.indexes[i][j] instanceof CompactIndex) {
										flag = false;
										break search;
									}
						}
						if (flag)
							addLockMode(64);
					}
						break;

					}

			}
		}
	}

	/**
	 * Returns an empty list when no indexes are open.
	 */
	protected ObjectList getIndexRows(final int idxno,
			final boolean disconnectImmediately) throws SQLException {
		if (indexManager == null)
			return new ObjectList(1);
		return indexManager.getRows(idxno, disconnectImmediately);
	}

	/**
	 * With r true, re-reads the count from the header while holding the table-wide lock. With r
	 * false, returns the cached value without touching the file.
	 */
	@Override
	public long getRecordCountLocked(final boolean r,
			final int timeout) throws SQLException {
		if (r) {
			checkOpen();
			final RangeLock lock = lockTable(true, timeout);
			try {
				refreshHeader();
			} finally {
				RangeLock.release(lock);
			}

		}
		return recordCount;
	}

	/**
	 * Only lock mode 256 waits here. It polls every 20 ms until the file ends exactly one byte
	 * after the last counted record, with 0x1A in that byte, and fails after timeout ms.
	 * Interrupts are ignored and polling continues.
	 */
	private void waitHeaderLock(final int timeout) throws SQLException {
		switch (getLockMode()) {
		case 256: {
			int msecs = 0;
			while (true) {
				refreshHeader();
				final long eof = file.length();
				// the header is complete once the EOF mark follows the last record
				if (recordOffset(recordCount + 1) + 1 == eof && file.readByte(eof - 1) == 0x1A)
					return;
				if (msecs > timeout)
					throw Errors
							.create("Timeout Interrupted Exception: beyond "
									+ timeout
									+ " msecs to get a lock on the header of table "
									+ getName() + ".", 721152);
				try {
					Thread.sleep(20);
					msecs += 20;
				} catch (final InterruptedException e) {
				}
			}
		}
		default:
			break;
		}
	}

	/**
	 * Re-reads only header bytes 4..7, the record count.
	 */
	private void refreshHeader() throws SQLException {
		file.read(4, header, 4, 4);
		setRecordCount(ByteCodec.readInt(header, 4, 4));
	}

	/**
	 * Writes header bytes 0..7 (type, update date and count); the date is refreshed only on the
	 * first flush of this instance.
	 */
	private void flushHeader() throws SQLException {
		if (needsHeaderInit) {
			writeUpdateDate(header, fileType);
			needsHeaderInit = false;
		}
		ByteCodec.writeLong(recordCount, header, 4, 4);
		file.write(0, header, 0, 8);
	}

	protected boolean hasMemoFile() {
		return hasMemo;
	}

	protected int getMemoFlags() {
		return memoFlags;
	}

	protected boolean hasDbcFlag() {
		return dbcFlag;
	}

	/**
	 * Writes bit 0 of header byte 28 in the file only when it differs from the flag.
	 */
	protected void setDbcFlag(final boolean dbcFlag) throws SQLException {
		this.dbcFlag = dbcFlag;
		final int flags = file.readByte(28L);

		if (this.dbcFlag) {
			if ((flags & 1) == 0)
				file.writeByte(28L, flags | 1);
		} else if ((flags & 1) != 0)
			file.writeByte(28L, flags & 0xfe);
	}

	/**
	 * Reserves the next record slot, writes the blank template there, raises the header count and
	 * returns the record lock; the slot number goes to lockID[0].
	 */
	private RangeLock appendLocked(final long lockID[], final Transaction impl,
			final int timeout) throws SQLException {

		switch (getLockMode()) {
		case 8:
		case 16:
		case 256: {
			int msecs = 0;
			while (true) {
				final long eof = file.length();
				// Lock modes 8, 16 and 256 derive the slot from the file length, allowing one
				// trailing 0x1A byte. For example, headerLength 296, recordSize 50 and length 447
				// give 151 % 50 = 1, so the slot is 151 / 50 + 1 = 4. A length that ends in a
				// partial record waits and retries.
				if ((eof - headerLength) % recordSize <= 1) {
					lockID[0] = (int) ((eof - headerLength)
							/ recordSize + 1);
					final RangeLock lock = lockRecord(impl, lockID[0], false,
							timeout);
					try {
						// Another writer may have appended between measuring and locking. The slot
						// is written only if the length is unchanged; otherwise the slot is unlocked
						// and the loop waits 20 ms and tries again until timeout.
						if (eof == file.length()) {
							file.writeAll(
									recordOffset(lockID[0]),
									rowBuffer
											.getBytes());
							setRecordCount(lockID[0]);
							flushHeader();
							return lock;
						}
						unlockRecord(lockID[0], lock);
					} catch (final SQLException e) {
						unlockRecord(lockID[0], lock);
					}
				}

				if (msecs > timeout)
					throw Errors
							.create("Timeout Interrupted Exception: beyond "
									+ timeout
									+ " msecs to get a lock on the header of table "
									+ getName() + ".", 721152);
				try {
					Thread.sleep(20);
					msecs += 20;
				} catch (final InterruptedException e) {
				}
			}
		}
		// Other modes hold the table lock while they refresh the count, take count + 1, write the
		// header and write the placeholder record followed by 0x1A. The record lock is taken after
		// the table lock is released.
		default: {
			final RangeLock lock = lockTable(false, timeout);

			try {
				// refresh the record count updated by all sessions
				refreshHeader();
				lockID[0] = getRecordCountLocked(false,
						timeout) + 1;
				setRecordCount(lockID[0]);
				flushHeader();
				file.writeTerminated(recordOffset(lockID[0]),
						rowBuffer.getBytes(), (byte) 0x1A);
			} finally {
				RangeLock.release(lock);
			}
			return lockRecord(impl, lockID[0], false, timeout);
		}
		}
	}

	/**
	 * Only in lock mode 4096, and only while the slot is still the last record, is the header
	 * count lowered by one; the record bytes stay in the file.
	 */
	private void rollbackAppend(final long rowlockID, final int timeout)
			throws SQLException {

		if (getLockMode() == 4096) {
			final RangeLock lock = lockTable(false, timeout);
			try {
				refreshHeader();
				if (rowlockID == getRecordCountLocked(false, timeout)) {
					setRecordCount(getRecordCountLocked(false, timeout) - 1);
					flushHeader();
				}
			} finally {
				RangeLock.release(lock);
			}
		}

	}

	private final static boolean isDeletedMark(final byte buf1) {
		return buf1 == '*';
	}

	/**
	 * A row counts as deleted when the base class says so or when its first byte is '*'.
	 */
	@Override
	protected boolean isDeleted(final Object arg0) throws SQLException {
		return super.isDeleted(arg0) || isDeletedMark(((Row) arg0).getBytes()[0]);
	}

	/**
	 * Returns the last value handed out, nextValue - step. With a single auto-increment column
	 * that column is used whatever name is given; with several, the named one is used. Returns
	 * null otherwise. The value comes from the column object and is not re-read from the file.
	 */
	protected Object getAutoIncrement(final String column) throws SQLException {
		if (indexedFields != null) {
			DbfColumn simpleColumn = null;
			if (indexedFields.length == 1)
				simpleColumn = indexedFields[0];
			else {
				final Column found = findColumn(column);
				if (found != null) {
					final int idx = Bytes.indexOf(indexedFields, found);
					if (idx >= 0)
						simpleColumn = indexedFields[idx];
				}
			}
			if (simpleColumn != null)
				return Convert.toInteger(simpleColumn.nextValue
						- simpleColumn.step);
		}
		return null;
	}

	@Override
	public int getActiveRecordCount(final ResultCursor rs) {
		return activeRecordCount;
	}

	@Override
	protected Cursor createCursor(final StatementContext context, final QueryNode query,
			final int type, final Column column, final String charset)
			throws SQLException {
		checkOpen();
		return new DbfCursor(context, query, type, column,
				charset);
	}

	/**
	 * Maps a name, ignoring case, to the lock mode that lockStart, lockLength and lockTable switch
	 * on. null, names shorter than 3 characters and unknown names give 4096.
	 */
	protected final static int versionFromName(final String name) {
		int lockMode;
		if (name == null || name.length() < 3)
			lockMode = 4096;
		else if (name.equalsIgnoreCase("CLIPPER"))
			lockMode = 8;
		else if (name.equalsIgnoreCase("VFP") || name.equalsIgnoreCase("FOXPRO"))
			lockMode = 32;
		else if (name.equalsIgnoreCase("Alaska"))
			lockMode = 2048;
		else if (name.equalsIgnoreCase("FOXPRO4UNIX"))
			lockMode = 512;
		else if (name.equalsIgnoreCase("DBASE")
				|| name.equalsIgnoreCase("DBASEIV")
				|| name.equalsIgnoreCase("DBASE4BDE")
				|| name.equalsIgnoreCase("FOXPRO4BDE"))
			lockMode = 2;
		else if (name.equalsIgnoreCase("DBASEIII"))
			lockMode = 1;
		else if (name.equalsIgnoreCase("FOXBASE4UNIX"))
			lockMode = 1024;
		else if (name.equalsIgnoreCase("FOXBASE"))
			lockMode = 4;
		else if (name.equalsIgnoreCase("PowerPlus"))
			lockMode = 256;
		else if (name.equalsIgnoreCase("CLIPPER5.3"))
			lockMode = 16;
		else if (name.equalsIgnoreCase("SoftC"))
			lockMode = 128;
		else
			lockMode = 4096;
		return lockMode;
	}

	/**
	 * Locks the region that lockStart and lockLength give for offset: 0 means the whole table, and
	 * any other value is a record number. In lock mode 512 it first fails if byte 1073741822, the
	 * byte lockTable uses in that mode, is reported locked.
	 */
	@Override
	protected RangeLock lockRange(final Object store, final long offset,
                           final boolean l, final int timeout) throws SQLException {

		switch (getLockMode()) {
		case 512:
			if (getFile().isLocked(1073741822L, 1L, true))
				throw Errors.create(getName() + " is exclusively opened by Foxpro",
						721152);
			break;
		default:
			break;
		}
		return getFile().lock(store, lockStart(offset), lockLength(offset),
				l, timeout);

	}

	/**
	 * Start of the lock region for each lock mode; offset 0 means the table-wide region and any
	 * other offset a record. In modes 2, 32, 2048 and 4096 record regions count down from a fixed
	 * point, so record 5 in mode 4096 starts at 2147483646 - 5 = 2147483641. Mode 1 locks the
	 * record's own bytes at recordOffset.
	 */
	private long lockStart(final long offset) throws SQLException {
		switch (getLockMode()) {
		case 1:
			return offset == 0 ? 1000000001L : recordOffset(offset);
		case 2:
			return offset == 0 ? 4026531838L : 4026531838L - offset;
		case 4:
		case 1024:
			return offset == 0 ? 1073741824L : 1073741824L + recordOffset(offset);
		case 8:
		case 16:
		case 256:
			return offset == 0 ? 1000000001L : 1000000000L + offset;
		case 32:
		case 2048:
		case 4096:
			return offset == 0 ? 1073741856L : 2147483646L - offset;
		case 64:
		case 512:
			return offset == 0 ? 1073741824L : 1073741824L + recordOffset(offset);
		case 128:
			return 67108864L + (offset << 1);
		default:
			return 0;
		}
	}

	/**
	 * Length that goes with lockStart. A record region is one byte in most modes, but the whole
	 * record size in modes 1, 4 and 1024. Unknown modes give 134217727.
	 */
	private long lockLength(final long offset) throws SQLException {
		switch (getLockMode()) {
		case 1:
			return offset == 0 ? 1L : recordSize;
		case 2:
			return offset == 0 ? 2L : 1L;
		case 4:
		case 1024:
			return offset == 0 ? 1073741823L : recordSize;
		case 8:
		case 16:
		case 256:
			return offset == 0 ? 1000000000L : 1L;
		case 32:
		case 2048:
		case 4096:
			return offset == 0 ? 1073741791L : 1L;
		case 64:
		case 512:
			return offset == 0 ? 1073741823L : 1L;
		case 128:
			return offset == 0 ? 67108861L : 1L;
		default:
			return 134217727L;
		}

	}

	/**
	 * Fails rather than returning a file once the table is closed or its file has been released.
	 */
	@Override
	protected RandomFile getFile() throws SQLException {
		if (!closedState.isClosed() && file != null)
			return file;
		else
			throw Errors.create("Failed to access table " + getName()
					+ " for it has been closed.", 393216);
	}

	/**
	 * Acts only for writable access in lock mode 1024, and only while no header lock is held. It
	 * probes bytes 1073740032 + 17 through 1073740032 + 237 and keeps a lock on the first one it
	 * can get as headerLock; if none is free, the write open fails.
	 */
	private void acquireFoxproLock(final int lockType) throws SQLException {
		if (headerLock == null && LockModes.isWritable(lockType))
		{

			switch (getLockMode()) {
			case 1024:
				for (int i = 17; i <= 237; i++) {
					final long testLock = 1073740032 + i;
					if (!file.isLocked(testLock, 1L, false)) {
						try {
							headerLock = file.lock(null, testLock,
									1L, false, 0);
							break;
						} catch (final SQLException e) {
						}
					}
				}
				if (headerLock == null)
					throw Errors.create("Failed to lock " + getName()
							+ " since it has been locked by another process",
							721152);
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Locks the table-wide region of the current lock mode, and returns null without locking for
	 * storage types 0, 1 and 4. whichLock goes straight to RandomFile.lock: callers pass true to
	 * read the count and false to change it.
	 */
	private RangeLock lockTable(final boolean whichLock,
			final int timeout) throws SQLException {
		switch (file.getStorageType()) {
		case 0:
		case 1:
		case 4:
			return null;
		default:
			break;
		}

		final long lockStart, lockLength;
		switch (getLockMode()) {
		case 1:
			lockStart = 0L;
			lockLength = headerLength;
			break;
		case 2:
			lockStart = 4026531839L;
			lockLength = 1L;
			break;
		case 4:
		case 1024:
			lockStart = 0L;
			lockLength = headerLength;
			break;
		case 8:
		case 16:
		case 256:
			lockStart = 1000000000L;
			lockLength = 1L;
			break;
		case 32:
		case 2048:
		case 4096:
			lockStart = 2147483646L;
			lockLength = 1L;
			break;
		case 64:
			lockStart = 1073741824L;
			lockLength = 1L;
			break;
		case 128:
			lockStart = 67108864L;
			lockLength = 1L;
			break;
		case 512:
			lockStart = 1073741822L;
			lockLength = 1L;
			break;
		default:
			throw Errors.create("An unknown lock type:" + getLockMode(),
					393216);
		}
		return file.lock(null, lockStart, lockLength, whichLock
				, timeout);
	}

	/**
	 * Checks the base class first, then the record's own region. In some modes it also checks the
	 * table-wide region, so a table lock makes every record report as locked.
	 */
	@Override
	protected boolean isRecordLocked(final Object arg0) throws SQLException {
		checkOpen();
		if (super.isRecordLocked(arg0))
			return true;

		final long row = RowIds.toLong(arg0);
		final boolean result = file.isLocked(lockStart(row), lockLength(row), true);
		if (!result) {
			switch (getLockMode()) {
			case 1:
			case 2:
			case 4:
			case 4096:
				return file.isLocked(lockStart(0L), lockLength(0L), true);
			case 512:
				return file.isLocked(1073741822L, 1L, true);
			case 1024:
				return file.isLocked(lockStart(0L), lockLength(0L), true)
						|| file.isLocked(0L, 1073741568L, true);
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * Looks up charset as a key in the alias map. A miss at position -1 or -2 gives 2, and other
	 * misses evaluate precision from v when it is given. Expression and function entries report
	 * their SQL type, and index entries report their key type unless col is 1091.
	 */
	@Override
	protected int getColumnPrecision(final int col,
			final String charset, final Object v[]) throws SQLException {
		checkOpen();
		if (getAliasMap() == null)
			return 0;
		final int idx = getAliasMap().indexOf(charset);
		if (idx < 0)
			if (idx == -2 || idx == -1)
				return 2;
			else if (v != null)
				return evaluatePrecision(col, charset, v, 0);
			else
				return 0;
		final Object column = getAliasMap().get(idx);
		if (column instanceof ExpressionNode) {
			return ((ExpressionNode) column).getSqlType();
		}
		if (column instanceof FunctionNode) {
			return ((FunctionNode) column).getSqlType();
		}
		switch (col) {
		case 1091:
			return 0;
		default:
			return ((IndexEntry) column).key.getType();
		}
	}

	/**
	 * direct (the direct write path) reads the record from the file. Otherwise the record is
	 * read only for a positive number, and the cursor then overlays its staged state.
	 */
	private void readRecordInto(final DataSource source, final long recno,
			final Row row, final boolean direct) throws SQLException {
		// In direct mode a short read leaves row unchanged and skips refreshRow.
		final int record_size = getRecordSize();
		if (direct) {

			if (file.read(recordOffset(recno),
					row.getBytes(), 0, record_size) == record_size)
				refreshRow(recno, row);
		} else {
			if (recno > 0)
				file.read(recordOffset(recno), row
						.getBytes(), 0, record_size);
			((CursorSource) source).loadRow(recno,
					row);
		}
	}

	/**
	 * Opens the table through the pool, closes its indexes and lets DBFIndex drop the index files.
	 * The handle is released in finally, and errors are rethrown under a general drop message.
	 */
	protected static final int dropIndex(final StorageFile e, final boolean ifExists,
			final String indexFile, final ObjectList names, final int lockType,
			final Options options) throws SQLException {
		DbfTable table = null;
		try {
			table = openTable(lockType, e, LOCK_SHARED, options);
			table.prepare(LOCK_SHARED, options);
			table.closeIndexes();
			return DBFIndex.dropIndex(ifExists, table,
					table.getName(), indexFile, names, lockType, options);
		} catch (final SQLException e1) {
			final SQLException se = Errors.create(
					"Failed to drop index file for " + e1.getMessage(),
					393216);
			se.setNextException(e1);
			throw se;
		} finally {
			if (table != null)
				table.release(LOCK_SHARED, -1);
		}
	}

	/**
	 * Opens the table, holds the table-wide lock (record 0) unless lockType is 4096, loads the
	 * indexes and zaps the table. Returns the number of records removed, or 0 when the file is
	 * missing and ifexists is set.
	 */
	protected final static long truncateTable(final boolean ifexists,
			final StorageFile e, final int lockType, final Options options)
			throws SQLException {
		if (!e.exists()) {
			if (ifexists)
				return 0;
			else {
				throw Errors.create("Failed to truncate table " + e
						+ " because it doesn't exist.", 212992);
			}
		} else {
			if (!e.isFile())
				throw Errors.create("Failed to truncate table " + e
						+ " because it is a directory, not a file.",
						212992);
		}
		DbfTable table = null;
		RangeLock flock = null;
		try {
			table = openTable(lockType, e, LOCK_SHARED, options);
			table.prepare(LOCK_SHARED, options);
			if (lockType != 4096) {
				try {
					flock = table.lockRecord(null, 0L, false,
							options.timeout);
				} catch (final SQLException e1) {
					final SQLException se = Errors.create(
							"Failed to truncate table " + e
									+ " because it has been locked by another process",
							721152);
					se.setNextException(e1);
					throw se;
				}
			}
			table.ensureIndexes(true, LOCK_SHARED, options);
			return table.zapTable(e.getName(),
					options.charset);
		} finally {
			if (table != null) {
				if (flock != null)
					table.unlockRecord(0L, flock);
				table.release(LOCK_SHARED, -1);
			}
		}
	}

	/**
	 * Same open and lock steps as truncateTable, but the count is refreshed first; it then packs
	 * one record at a time and returns the number of records removed.
	 */
	protected final static int packTable(final boolean ifexists,
			final StorageFile c, final int lockType, final Options options)
			throws SQLException {
		if (!c.exists()) {
			if (ifexists)
				return 0;
			else {
				throw Errors.create("Failed to pack table " + c
						+ " because it doesn't exist.", 212992);
			}
		} else {
			if (!c.isFile())
				throw Errors.create("Failed to pack table " + c
						+ " because it is a directory, not a file.",
						212992);
		}

		DbfTable table = null;
		RangeLock flock = null;
		try {
			table = openTable(lockType, c, LOCK_SHARED, options);
			table.prepare(LOCK_SHARED, options);
			table.getRecordCountLocked(true, options.timeout);

			if (lockType != 4096) {
				try {
					flock = table.lockRecord(null, 0L, false,
							options.timeout);
				} catch (final SQLException e1) {
					final SQLException se = Errors.create(
							"Failed to pack table " + c
									+ " because it has been locked by another process",
							721152);
					se.setNextException(e1);
					throw se;
				}
			}
			table.ensureIndexes(true, LOCK_SHARED, options);
			final RecordBuffer buffer = new RecordBuffer(1, table.getActiveRecordCount((ResultCursor) null),
					table.getRecordSize());
			return table.packRecords(c.getName(),
					buffer, LOCK_SHARED, options);
		} finally {
			if (table != null) {
				if (flock != null)
					table.unlockRecord(0L, flock);
				table.release(LOCK_SHARED, -1);
			}
		}
	}

	/**
	 * Writes a new table file for the altered layout, using this table's file type and code page.
	 * The versionNumber property only selects the extended header flag and the type used for
	 * blockSizeFor.
	 */
	@Override
	protected void alterTable(final boolean ifnotexists, final StorageFile e,
			final ObjectList newColumns, final ObjectList realColumns,
			final boolean fileNameLowerCase, final int lockType,
			final Options options, final Metadata metadata) throws SQLException {
		short fileType = 0x30;
		boolean extendedHeader = false;
		final String version = Options.getProperty(options.properties,
				"versionNumber", "Version Number");
		if (version != null)
			if (version.length() == 4 && "DB2K".equalsIgnoreCase(version)) {
				fileType = 0x04;
				extendedHeader = true;
			} else {
				fileType = Short.parseShort(version, 16);
			}

		createTableWithLayout(ifnotexists, e, newColumns,
				realColumns, fileNameLowerCase, this.fileType,
				blockSizeFor(fileType, options), this.codePage,
				extendedHeader, getLockMode(), options);
	}

	/**
	 * Opens the target file through the same pool that openTable uses.
	 */
	@Override
	protected TableHandle openForAlter(final int lockType, final StorageFile e,
			final int lockType1, final Options options,
			final Metadata metadata) throws SQLException {
		return openTable(lockType, e, lockType1, options);

	}

	/**
	 * Copies every record of this table into table. Kept columns are copied byte for byte using
	 * their old and new offsets, and the deletion byte is carried over. The first pos new columns
	 * are read with readColumnValue without conversion; the rest go through getColumnValue, with a
	 * type conversion when bytes meet a changed SQL type. quickInsert writes each row, and the
	 * target gets the dbc flag when this table has it.
	 */
	@Override
	protected void rebuildTable(final TableHandle table,
			final ObjectList oldColumns, final Column[] oldColumnsInfo,
			final ObjectList newColumnsInfo, final Column[] newColumns,
			final int pos, final Transaction metadataTable,
			final Options options) throws SQLException {
		final DbfTable targetTable = (DbfTable) table;
		final Object newValueCoordinate[] = new Object[newColumns.length];
		final int lockType = 33;
		final Row row = targetTable.newRow(targetTable.recordBuf);
		final RecordBuffer buffer = new RecordBuffer(1, getActiveRecordCount((ResultCursor) null), getRecordSize());

		// The count is refreshed when the loop reaches its last record, so records appended in the
		// meantime are copied too.
		long total_cnt = getRecordCountLocked(false, options.timeout);
		for (int j = 1; j <= total_cnt; j++) {
			if (j + 1 > total_cnt)
				total_cnt = getRecordCountLocked(true, options.timeout);
			readRecords(null, j, buffer, 1, options);
			if (buffer.count > 0) {
				row.reset(targetTable.recordBuf);
				row.getBytes()[0] = buffer.getBytes(0)[0];
				// copy the kept columns
				for (int ii = 0; ii < oldColumns.size(); ii++) {
					final DbfColumn myOldColumn = (DbfColumn) oldColumns.get(ii);
					final DbfColumn myNewColumn = (DbfColumn) oldColumnsInfo[ii];
					System.arraycopy(buffer.getBytes(0), myOldColumn.offset, row
							.getBytes(), myNewColumn.offset, myNewColumn.getLength());
				}
				for (int ii = 0; ii < pos; ii++) {
					final DbfColumn myNewColumn = (DbfColumn) newColumnsInfo.get(ii);
					newValueCoordinate[ii] = readColumnValue(buffer.getBytes(0), 0, myNewColumn, false,
							lockType, options.charset);
				}
				for (int ii = pos; ii < newColumns.length; ii++) {
					final Column column = (Column) newColumnsInfo.get(ii);
					newValueCoordinate[ii] = getColumnValue(buffer.rows[0], column,
							1, options.charset);
					if (newValueCoordinate[ii] instanceof byte[]
							&& newColumns[ii].getSqlType() != column.getSqlType()) {
						newValueCoordinate[ii] = TypeConverter
								.convert(
										newColumns[ii]
												.getSqlType(),
										newValueCoordinate[ii], 1,
										options.charset);
					}
				}
				targetTable.quickInsert(row, newColumns,
						newValueCoordinate, lockType, options,
						options.charset);
			}
		}
		targetTable.flushHeader();
		if (dbcFlag)
			targetTable.setDbcFlag(true);
	}

	/**
	 * Deletes the index files, the memo file (when its kind isn't 0) and the table file, and
	 * returns the number removed, including the base class's count. Indexes are opened first if
	 * needed so their files can be found.
	 */
	@Override
	protected int dropFiles(final Options options) throws SQLException {
		int result = super.dropFiles(options);
		if (indexManager == null)
			ensureIndexes(true, LOCK_SHARED, options);
		if (indexManager != null) {
			indexManager.close();
			result += indexManager.dropFiles();
		}
		if (memoFile != null) {
			final StorageFile f = memoFile
					.getTable();

			memoFile.close();
			memoFile = null;
			if (f.getKind() != 0) {
				f.delete();
				result++;
			}
		}
		file.close();
		file = null;
		tablePath.delete();
		result++;
		return result;
	}

	/**
	 * Renames the memo and table files to newTableName, keeping their extensions. Both files are
	 * closed first and are not reopened here.
	 */
	@Override
	protected int renameFiles(final String newTableName) throws SQLException {
		int result = super.renameFiles(newTableName);
		if (memoFile != null) {
			final StorageFile table = memoFile.getTable();
			memoFile.close();
			memoFile = null;
			table.renameTo(tablePath.sibling(newTableName,
					table.getExtension()));
			result++;
		}
		file.close();
		file = null;
		tablePath.renameTo(tablePath.sibling(newTableName, tablePath.getExtension()));
		result++;
		return result;
	}

	/**
	 * Adds the index manager's pending rows to the base result, opening the indexes when needed. A
	 * manager opened here is closed before collectPending is called.
	 */
	@Override
	protected ObjectList getPendingIndexRows(final Options options)
			throws SQLException {
		ObjectList result = super.getPendingIndexRows(options);

		boolean addIndex = false;
		if (indexManager == null) {
			ensureIndexes(true, LOCK_SHARED, options);
			addIndex = true;
		}
		if (indexManager != null) {
			if (addIndex)
				indexManager.close();
			if (result == null)
				result = new ObjectList();
			indexManager.collectPending(result);
		}
		return result;
	}

	/**
	 * Returns false while no index manager is open.
	 */
	@Override
	protected boolean matchesIndex(final Index index,
			final Column column) {
		if (indexManager != null)
			return indexManager.matches(index, column);
		return false;
	}

}
