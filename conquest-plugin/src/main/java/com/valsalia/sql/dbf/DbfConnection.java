/*
 * Opens a DBF-backed SQL connection and supplies the DBF-specific hooks that BaseConnection calls
 * to find, open, create, truncate and index table files. The constructor turns connection
 * properties into option flags, table-extension settings and an optional remote client, then calls
 * initialize. If a memoryFile property is set, it loads variables from that file. Table lookup
 * goes through resolveDbcTable, which first looks for a plain table file and then for a table
 * inside a .dbc container, and wraps local files in RemoteFile while a remote client is open.
 * Cursors are built as DbfIndexLoader instances, and createIndex and reindexTable cast their
 * opened cursors back to that type.
 */
package com.valsalia.sql.dbf;

import com.caigen.global.ByteArrays;
import com.caigen.global.Bytes;
import com.caigen.global.Errors;
import com.caigen.global.Identifier;
import com.caigen.global.Numbers;
import com.caigen.global.ObjectList;
import com.caigen.global.ObjectStack;
import com.caigen.global.Texts;
import com.caigen.msg.Messages;
import com.valsalia.datetime.DateConverter;
import com.valsalia.parser.TableReference;
import com.valsalia.io.Options;
import com.valsalia.io.FileFactory;
import com.valsalia.io.RandomFile;
import com.valsalia.storage.LocalFile;
import com.valsalia.storage.RemoteClient;
import com.valsalia.storage.RemoteFile;
import com.valsalia.storage.StorageFile;
import com.valsalia.sql.BaseConnection;
import com.valsalia.sql.Cursors;
import com.valsalia.sql.DataCursor;
import com.valsalia.sql.CursorSource;
import com.valsalia.sql.IndexColumn;
import com.valsalia.sql.GroupCursor;
import com.valsalia.sql.GroupResultSet;
import com.valsalia.sql.PartitionStatements;
import com.valsalia.sql.SqlContext;
import com.valsalia.sql.TableCursor;
import com.valsalia.sql.TableHandle;
import com.valsalia.sql.TypeDetector;
import com.valsalia.sql.Variable;

import java.io.IOException;
import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public final class DbfConnection extends BaseConnection
{
	/**
	 * Open-mode byte constants; in this class only MODE_THREE is used, as the access mode for
	 * createIndex and reindexTable.
	 */
	protected static final byte MODE_ONE = 1;
	protected static final byte MODE_TWO = 2;
	protected static final byte MODE_THREE = 3;
	protected static final byte MODE_FOUR = 4;
	protected static final byte MODE_FIVE = 5;
	protected static final byte MODE_SIX = 6;
	protected static final byte MODE_SEVEN = 7;
	protected static final String EXTENSION_DBF = "dbf";
	/**
	 * Extension list passed to initialize and returned by getAuxiliaryExtensions; resolveDbcTable
	 * checks the literal "dbc" separately.
	 */
	private static final String [] DBC_EXTENSIONS = { "dbc" };
	/**
	 * Defaults to a single "dbf" entry; the DefaultExtension property replaces it with a
	 * one-element array, which may hold null.
	 */
	private String [] tableExtensions = { EXTENSION_DBF };
	/**
	 * Passed to resolveDbcTable on every lookup, and also decides whether a catalog that names no
	 * directory is folded into the table name on CREATE; listTables forces it to true for the
	 * length of one query.
	 */
	private boolean includeOtherExtensions = false;
	/**
	 * ANDed with ordinaryMode when cursors are built, so setting loadIndices=false turns index
	 * loading off for every cursor.
	 */
	private boolean loadIndices = true;
    /**
     * Set only in the constructor and cleared in close; while it is non-null, local base
     * directories and resolved table files are wrapped in RemoteFile.
     */
    private RemoteClient remoteClient = null;

	/**
	 * When prop.properties is null, every property step is skipped and only initialize runs. The
	 * remote client must exist before initialize so the base directory can be wrapped right after
	 * it, and the memory file is loaded last so its lookup goes through that wrapped directory.
	 */
	public DbfConnection (Options prop, Messages messages) throws SQLException
	{
		super(prop, messages);

		if(prop.properties != null)
		{
			// Each of the three switches below is matched without regard to case, and only "true"
			// sets its bit in prop.flags; any other value leaves the bit as it was.
			String s = prop.getProperty("ODBCTrimBehavior");
			if(s!=null && s.equalsIgnoreCase("true"))
			{
				prop.flags |= 2;
			}

			s = prop.getProperty("caseInsensitive");
			if(s!=null && s.equalsIgnoreCase("true"))
			{
				prop.flags |= 8;
			}

			s = prop.getProperty("emptyDecimalAsZero");
			if(s!=null && s.equalsIgnoreCase("true"))
			{
				prop.flags |= 0x10;
			}

			// These two switches work the other way round: only "false" clears the bit. Because
			// the XOR runs only when the bit is already set, it always clears the bit and never
			// sets it, so a 0x60 value becomes 0x40 when emptyStringAsNull is false.
			s = prop.getProperty("emptyStringAsNull");
			if(s!=null && s.equalsIgnoreCase("false"))
			{
				if((prop.flags&0x20)!=0)
				{
					prop.flags ^= 0x20;
				}
			}

			s = prop.getProperty("emptyDateAsNull");
			if(s!=null && s.equalsIgnoreCase("false"))
			{
				if((prop.flags&0x40)!=0)
				{
					prop.flags ^= 0x40;
				}
			}

			// Runs even when lockType is absent, so DbfTable.versionFromName is also called with
			// null.
			s = prop.getProperty("lockType");
			prop.lockType = DbfTable.versionFromName(s);

			setDeletesVisible(prop.getAliasedBooleanProperty("deletesAreVisible", "DeletesAreVisible", false));

			prop.deletesAreBlank = prop.getBooleanProperty("deletesAreBlank", false);

			// An empty value or the word "null" becomes a single null extension rather than the
			// default "dbf". Any other value, such as "tbl", gives { "tbl" }.
			s = prop.getProperty("DefaultExtension");
			if(s != null)
			{
				if(s.length()==0 || s.equals("null"))
				{
					s = null;
				}
				this.tableExtensions = new String [] { s };
			}

			// Read as a boolean with false as the default, so the field stays false unless
			// OtherExtensions is set.
			this.includeOtherExtensions = prop.getBooleanProperty("OtherExtensions", false);

			s = prop.getAliasedProperty("missingMemoFile", "MissingMemoFile");
			if(s != null)
			{
				// Values other than ignore or repair leave missingMemoMode unchanged.
				if(s.equalsIgnoreCase("ignore"))
				{
					getConnectionProperties().missingMemoMode = 1;
				}
				else if(s.equalsIgnoreCase("repair"))
				{
					getConnectionProperties().missingMemoMode = 2;
				}
			}

            // Defaults to true, so indices are loaded unless the property turns them off.
            this.loadIndices = prop.getBooleanProperty("loadIndices", true);

			// A remote client is made only for URL type 5 with a host. The port string is parsed
			// as a decimal int, and an IOException from opening the client is rethrown as an
			// SQLException through Errors.wrap.
			if(prop.urlType==5 && prop.host!=null)
			{
				try
				{
					remoteClient = new RemoteClient(prop.host, Integer.parseInt(prop.port));
				}
				catch(IOException e)
				{
					throw Errors.wrap(e, 32768);
				}
			}
		}

		// DBC_EXTENSIONS is passed here so the base class also knows the container extension. The
		// remote wrapping below reads prop.baseDirectory as it stands after this call.
		initialize(prop, DBC_EXTENSIONS);

        // Only a LocalFile base directory is wrapped to go through the remote client.
        if(remoteClient!=null && prop.baseDirectory instanceof LocalFile)
        {
            prop.baseDirectory = new RemoteFile((LocalFile)prop.baseDirectory, remoteClient);
        }

		if(prop.properties != null)
		{
			// The name is looked up under the base directory first, then created through
			// FileFactory from the raw name. If neither result exists, the constructor fails with
			// an SQLException instead of starting without variables.
			String propertyName = prop.properties.getProperty("memoryFile");
			if(propertyName != null && propertyName.length()>0)
			{
				StorageFile info = getConnectionProperties().baseDirectory.lookup(propertyName);
				if(!info.exists())
				{
					info = FileFactory.create(propertyName, prop);
				}
				if(!info.exists())
				{
					throw Errors.create("memory file "+info+" doesn't exist.", 217353);
				}
				// Each record in the file becomes a connection variable through addVariable (see
				// loadMemoryFile).
				loadMemoryFile(this, info);
			}
		}
	}

	@Override
	public void close() throws SQLException
	{
		// Only the first close does any work. The remote client is closed after the base
		// connection, and a failure closing it is ignored so remoteClient is still cleared.
		if(!isClosed())
		{
            // Uses the same monitor that listTables holds while it swaps the catalog and the
            // includeOtherExtensions flag.
            synchronized(this)
            {
                super.close();
                if(remoteClient != null)
                {
                    try
                    {
                        remoteClient.close();
                    }
                    catch(IOException e)
                    {
                    }
                    remoteClient = null;
                }
            }
		}
	}

	/**
	 * Builds the string from the two version parts; major 2 and minor 5 give "Version 2.5".
	 */
	@Override
	protected String getDriverVersion()
	{
		return "Version "+getVersionMajor()+"."+getVersionMinor();
	}

	/**
	 * Each row has 18 slots in the column order of DatabaseMetaData.getTypeInfo: 0 type name, 1
	 * SQL type code, 2 precision, 3 and 4 literal prefix and suffix, 5 create params, 6
	 * nullability, 7 case sensitivity, 8 searchability, 9 unsigned, 10 fixed precision/scale, 11
	 * auto-increment, 12 local type name, 13 and 14 minimum and maximum scale; 15 to 17 are always
	 * null.
	 */
	@Override
	protected ObjectList getTypeInfo() throws SQLException
	{
		// Twenty-one rows are added, so the list grows past its starting capacity of 14.
		ObjectList types = new ObjectList(14);
		Object [] indexArray;

		indexArray = new Object[18];
        // The row is added before its slots are filled. This works because the list holds the
        // array itself, and every later assignment changes that same array.
        types.add(indexArray);
		indexArray[0] = "BIT";
		indexArray[1] = new Short((short)Types.BIT);
		indexArray[2] = Numbers.integerOf(1);
		indexArray[3] = null;
		indexArray[4] = null;
		indexArray[5] = null;
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.FALSE;
		indexArray[8] = new Short((short)DatabaseMetaData.typePredBasic);
		indexArray[9] = null;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = null;
		indexArray[12] = "Logical ('L')";
		indexArray[13] = new Short((short)0);
		indexArray[14] = new Short((short)0);
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		// BIT and BOOLEAN both map to the logical 'L' column and have the same settings apart from
		// the type code.
		indexArray[0] = "BOOLEAN";
		indexArray[1] = new Short((short)Types.BOOLEAN);
		indexArray[2] = Numbers.integerOf(1);
		indexArray[3] = null;
		indexArray[4] = null;
		indexArray[5] = null;
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.FALSE;
		indexArray[8] = new Short((short)DatabaseMetaData.typePredBasic);
		indexArray[9] = null;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = null;
		indexArray[12] = "Logical ('L')";
		indexArray[13] = new Short((short)0);
		indexArray[14] = new Short((short)0);
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		// BLOB and JAVA_OBJECT share the general 'G' description. Both are reported as
		// unsearchable (typePredNone) and have no literal quoting.
		indexArray[0] = "BLOB";
		indexArray[1] = new Short((short)Types.BLOB);
		indexArray[2] = Numbers.integerOf(Integer.MAX_VALUE);
		indexArray[3] = null;
		indexArray[4] = null;
		indexArray[5] = null;
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.TRUE;
		indexArray[8] = new Short((short)DatabaseMetaData.typePredNone);
		indexArray[9] = null;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = null;
		indexArray[12] = "General ('G')";
		indexArray[13] = null;
		indexArray[14] = null;
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		indexArray[0] = "JAVA_OBJECT";
		indexArray[1] = new Short((short)Types.JAVA_OBJECT);
		indexArray[2] = Numbers.integerOf(Integer.MAX_VALUE);
		indexArray[3] = null;
		indexArray[4] = null;
		indexArray[5] = null;
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.TRUE;
		indexArray[8] = new Short((short)DatabaseMetaData.typePredNone);
		indexArray[9] = null;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = null;
		indexArray[12] = "General ('G')";
		indexArray[13] = null;
		indexArray[14] = null;
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		// Only CLOB and the character, binary, date and timestamp rows set literal quotes: single
		// quotes here, braces for DATE and TIMESTAMP.
		indexArray[0] = "CLOB";
		indexArray[1] = new Short((short)Types.CLOB);
		indexArray[2] = Numbers.integerOf(Integer.MAX_VALUE);
		indexArray[3] = "'";
		indexArray[4] = "'";
		indexArray[5] = null;
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.TRUE;
		indexArray[8] = new Short((short)DatabaseMetaData.typeSearchable);
		indexArray[9] = null;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = null;
		indexArray[12] = "Memo ('M')";
		indexArray[13] = null;
		indexArray[14] = null;
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		indexArray[0] = "CHAR";
		indexArray[1] = new Short((short)Types.CHAR);
		// CHAR and VARCHAR both allow at most 254 characters and take a single "max length" create
		// parameter.
		indexArray[2] = Numbers.integerOf(254);
		indexArray[3] = "'";
		indexArray[4] = "'";
		indexArray[5] = "max length";
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.TRUE;
		indexArray[8] = new Short((short)DatabaseMetaData.typeSearchable);
		indexArray[9] = null;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = null;
		indexArray[12] = "Character column with width n ('C')";
		indexArray[13] = null;
		indexArray[14] = null;
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		indexArray[0] = "VARCHAR";
		indexArray[1] = new Short((short)Types.VARCHAR);
		indexArray[2] = Numbers.integerOf(254);
		indexArray[3] = "'";
		indexArray[4] = "'";
		indexArray[5] = "max length";
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.TRUE;
		indexArray[8] = new Short((short)DatabaseMetaData.typeSearchable);
		indexArray[9] = null;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = null;
		indexArray[12] = "Character column with width n ('C')";
		indexArray[13] = null;
		indexArray[14] = null;
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		// The row is named FLOAT but reports Types.DOUBLE with a precision of 15.
		indexArray[0] = "FLOAT";
		indexArray[1] = new Short((short)Types.DOUBLE);
		indexArray[2] = Numbers.integerOf(15);
		indexArray[3] = null;
		indexArray[4] = null;
		indexArray[5] = null;
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.FALSE;
		indexArray[8] = new Short((short)DatabaseMetaData.typePredBasic);
		indexArray[9] = Boolean.FALSE;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = Boolean.FALSE;
		indexArray[12] = "Double ('B')";
		indexArray[13] = null;
		indexArray[14] = null;
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		indexArray[0] = "NUMERIC";
		indexArray[1] = new Short((short)Types.NUMERIC);
		// NUMERIC and DECIMAL both report precision 18 and a scale range from 0 to 18, set in
		// slots 13 and 14.
		indexArray[2] = Numbers.integerOf(18);
		indexArray[3] = null;
		indexArray[4] = null;
		indexArray[5] = "precision,scale";
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.FALSE;
		indexArray[8] = new Short((short)DatabaseMetaData.typePredBasic);
		indexArray[9] = Boolean.FALSE;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = Boolean.FALSE;
		indexArray[12] = "Numeric column of width n with d decimal places ('N')";
		indexArray[13] = new Short((short)0);
		indexArray[14] = new Short((short)18);
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		indexArray[0] = "DECIMAL";
		indexArray[1] = new Short((short)Types.DECIMAL);
		indexArray[2] = Numbers.integerOf(18);
		indexArray[3] = null;
		indexArray[4] = null;
		indexArray[5] = "precision,scale";
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.FALSE;
		indexArray[8] = new Short((short)DatabaseMetaData.typePredBasic);
		indexArray[9] = Boolean.FALSE;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = Boolean.FALSE;
		indexArray[12] = "Floating numeric column of "+
			" width n with d decimal places ('F')";
		indexArray[13] = new Short((short)0);
		indexArray[14] = new Short((short)18);
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		indexArray[0] = "OTHER (Currency)";
		// This row, like JSON and JSONB below, reports a driver-specific type code rather than a
		// Types constant.
		indexArray[1] = new Short((short)1112);
		indexArray[2] = Numbers.integerOf(15);
		indexArray[3] = null;
		indexArray[4] = null;
		indexArray[5] = null;
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.FALSE;
		indexArray[8] = new Short((short)DatabaseMetaData.typePredBasic);
		indexArray[9] = Boolean.FALSE;
		// Currency is the only row with fixed precision and scale set to TRUE, and its scale is
		// pinned at 4 (both minimum and maximum).
		indexArray[10] = Boolean.TRUE;
		indexArray[11] = Boolean.FALSE;
		indexArray[12] = "Currency ('Y')";
		indexArray[13] = new Short((short)4);
		indexArray[14] = new Short((short)4);
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		indexArray[0] = "INTEGER";
		indexArray[1] = new Short((short)Types.INTEGER);
		indexArray[2] = Numbers.integerOf(10);
		indexArray[3] = null;
		indexArray[4] = null;
		indexArray[5] = null;
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.FALSE;
		indexArray[8] = new Short((short)DatabaseMetaData.typePredBasic);
		indexArray[9] = Boolean.FALSE;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = Boolean.FALSE;
		indexArray[12] = "Integer ('I')";
		indexArray[13] = new Short((short)0);
		indexArray[14] = new Short((short)0);
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		indexArray[0] = "DATE";
		indexArray[1] = new Short((short)Types.DATE);
		// DATE reports a precision of 10 and TIMESTAMP 19; both are quoted with braces.
		indexArray[2] = Numbers.integerOf(10);
		indexArray[3] = "{";
		indexArray[4] = "}";
		indexArray[5] = null;
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.FALSE;
		indexArray[8] = new Short((short)DatabaseMetaData.typePredBasic);
		indexArray[9] = null;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = null;
		indexArray[12] = "Date ('D')";
		indexArray[13] = null;
		indexArray[14] = null;
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		indexArray[0] = "TIMESTAMP";
		indexArray[1] = new Short((short)Types.TIMESTAMP);
		indexArray[2] = Numbers.integerOf(19);
		indexArray[3] = "{";
		indexArray[4] = "}";
		indexArray[5] = null;
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.FALSE;
		indexArray[8] = new Short((short)DatabaseMetaData.typePredBasic);
		indexArray[9] = null;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = null;
		indexArray[12] = "DateTime ('T')";
		indexArray[13] = new Short((short)0);
		indexArray[14] = new Short((short)0);
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		indexArray[0] = "LONGVARBINARY";
        indexArray[1] = new Short((short)Types.LONGVARBINARY);
		indexArray[2] = Numbers.integerOf(Integer.MAX_VALUE);
		indexArray[3] = null;
		indexArray[4] = null;
		indexArray[5] = null;
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.TRUE;
		indexArray[8] = new Short((short)DatabaseMetaData.typePredNone);
		indexArray[9] = null;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = null;
		indexArray[12] = "Binary Large Object";
		indexArray[13] = null;
		indexArray[14] = null;
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		indexArray[0] = "VARBINARY";
        indexArray[1] = new Short((short)Types.VARBINARY);
		// VARBINARY and BINARY use the same 254 limit and single-quote literals as the character
		// rows, but their create parameter is "prefer length".
		indexArray[2] = Numbers.integerOf(254);
		indexArray[3] = "'";
		indexArray[4] = "'";
		indexArray[5] = "prefer length";
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.TRUE;
		indexArray[8] = new Short((short)DatabaseMetaData.typeSearchable);
		indexArray[9] = null;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = null;
		indexArray[12] = "Binary column of width n";
		indexArray[13] = null;
		indexArray[14] = null;
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		indexArray[0] = "BINARY";
        indexArray[1] = new Short((short)Types.BINARY);
		indexArray[2] = Numbers.integerOf(254);
		indexArray[3] = "'";
		indexArray[4] = "'";
		indexArray[5] = "prefer length";
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.TRUE;
		indexArray[8] = new Short((short)DatabaseMetaData.typeSearchable);
		indexArray[9] = null;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = null;
		indexArray[12] = "Binary column of width n";
		indexArray[13] = null;
		indexArray[14] = null;
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		indexArray[0] = "JSON";
        indexArray[1] = new Short((short)1132);
		indexArray[2] = Numbers.integerOf(Integer.MAX_VALUE);
		indexArray[3] = null;
		indexArray[4] = null;
		indexArray[5] = null;
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.TRUE;
		indexArray[8] = new Short((short)DatabaseMetaData.typePredNone);
		indexArray[9] = null;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = null;
		indexArray[12] = "Java Script Object Notation";
		indexArray[13] = null;
		indexArray[14] = null;
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		indexArray[0] = "JSONB";
        indexArray[1] = new Short((short)1133);
		indexArray[2] = Numbers.integerOf(Integer.MAX_VALUE);
		indexArray[3] = null;
		indexArray[4] = null;
		indexArray[5] = null;
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.TRUE;
		indexArray[8] = new Short((short)DatabaseMetaData.typePredNone);
		indexArray[9] = null;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = null;
		indexArray[12] = "Binary Java Script Object Notation";
		indexArray[13] = null;
		indexArray[14] = null;
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		indexArray[0] = "ARRAY";
        indexArray[1] = new Short((short)Types.ARRAY);
		indexArray[2] = Numbers.integerOf(Integer.MAX_VALUE);
		indexArray[3] = null;
		indexArray[4] = null;
		indexArray[5] = null;
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.TRUE;
		indexArray[8] = new Short((short)DatabaseMetaData.typePredNone);
		indexArray[9] = null;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = null;
		indexArray[12] = "ARRAY";
		indexArray[13] = null;
		indexArray[14] = null;
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		indexArray = new Object[18];
        types.add(indexArray);
		indexArray[0] = "XML";
        indexArray[1] = new Short((short)Types.SQLXML);
		indexArray[2] = Numbers.integerOf(Integer.MAX_VALUE);
		indexArray[3] = null;
		indexArray[4] = null;
		indexArray[5] = null;
		indexArray[6] = Numbers.integerOf(DatabaseMetaData.typeNullable);
		indexArray[7] = Boolean.TRUE;
		indexArray[8] = new Short((short)DatabaseMetaData.typePredNone);
		indexArray[9] = null;
		indexArray[10] = Boolean.FALSE;
		indexArray[11] = null;
		indexArray[12] = "XML";
		indexArray[13] = null;
		indexArray[14] = null;
		indexArray[15] = null;
		indexArray[16] = null;
		indexArray[17]=null;

		return types;
	}

	/**
	 * Returns the field itself, not a copy, so a caller that changes an element also changes what
	 * later lookups use.
	 */
	@Override
	protected String [] getTableExtensions()
	{
		return tableExtensions;
	}

	@Override
	protected String [] getAuxiliaryExtensions()
	{
		return DBC_EXTENSIONS;
	}

	/**
	 * Returns null for a null directory and for any failure while querying a container. A
	 * directory is listed directly. Any other path is treated as a database container and queried
	 * as if it were a table.
	 */
	@Override
	protected String [] listTables(StorageFile baseDir) throws SQLException
	{
        if(baseDir == null)
        {
            return null;
        }
		if(baseDir.isDirectory())
		{
			return listFiles(baseDir);
		}

		Statement stmt = null;
		ResultSet res = null;
		try
		{
			// The container path is used as the table name in the query. It is wrapped in double
			// quotes unless it already contains one, and then in brackets; for example, shop.dbc
			// becomes "shop.dbc".
			String tableNameMatcher = baseDir.getPath();
			boolean needQuote = tableNameMatcher.indexOf('\"')<0;
			if(needQuote)
			{
				tableNameMatcher = '\"'+tableNameMatcher+'\"';
			}
			else
			{
				tableNameMatcher = '['+tableNameMatcher+']';
			}

			stmt = createStatement();
			// The catalog and the extension flag are both shared connection state, so both are
			// changed and then restored under the connection lock. Only the executeQuery call runs
			// while they are changed; the rows are read after they are restored.
			synchronized(this)
			{
				// The old value is saved so the finally block only resets the flag when this
				// method was the one that turned it on.
				boolean old = this.includeOtherExtensions;
				String theCatalog = getCatalog();
				try
				{
					if(theCatalog != null)
					{
						setCatalog(null);
					}
					if(!old)
					{
						this.includeOtherExtensions = true;
					}
					// Only rows whose ObjectType is 'Table' and which are not deleted are
					// returned. Column 1 holds the object name and column 2 holds the property
					// text.
					res = stmt.executeQuery("SELECT OBJECTNAME,PROPERTY FROM "+
						tableNameMatcher+" where ObjectType='Table' and deleted()=false");
				}
				finally
				{
					if(theCatalog != null)
					{
						setCatalog(theCatalog);
					}
					if(!old)
					{
						this.includeOtherExtensions = false;
					}
				}
			}
			ObjectList names = new ObjectList();
			while(res.next())
			{
				String name = res.getString(1);
				// The object name is tried first. If no file matches it, the trimmed property text
				// is tried as a file name instead, and a row that matches neither is skipped.
				StorageFile info = BaseConnection.findTable(baseDir, name, getTableExtensions());
				if(!info.exists())
				{
					name = res.getString(2).trim();
					info = BaseConnection.findTable(baseDir, name, getTableExtensions());
					if(!info.exists())
					{
						continue;
					}
				}
				// Stores the name of the matching file found under baseDir, not the name given in
				// the row.
				names.add(info.getName());
			}
			String [] matchedFiles = new String[names.size()];
			names.toArray(matchedFiles);
			return matchedFiles;
		}
		catch(Exception ex)
		{
			// Every exception, SQLExceptions included, is swallowed, and the caller gets null as
			// it does for a null directory.
			return null;
		}
		finally
		{
			if(res != null)
			{
				try
				{
					res.close();
				}
				catch(Exception ex1) {};
			}

			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception ex2)
				{
				}
			}
		}
	}

	/**
	 * Returns a file only. When the resolved path is not a file, this tries a file name stored for
	 * the table in its container. If there is no container, no stored name, or the named entry is
	 * not a file, it throws an error naming the original path.
	 */
	@Override
	protected StorageFile resolveTable(TableReference matcher) throws SQLException
	{
		// Only a reference with a catalog gets the connection's extension list before it is
		// resolved.
		if(matcher.getCatalog() != null)
		{
			matcher.setExtensions(getTableExtensions());
		}
		StorageFile info = getTableInfo(matcher);
		if(!info.isFile())
		{
			if(info.getContainer() != null)
			{
				// Asks the container for a file name under the table's base name. A non-null
				// result is resolved as a child of the not-a-file path found above, not of the
				// container.
				String fileName = DbfIndexLoader.findTableProperty(info.getContainer(),
                        info.getBaseName(), getOpenMode(), getConnectionProperties());
				if(fileName != null)
				{
					StorageFile candidate = info.child(fileName);
					if(candidate.isFile())
					{
						return candidate;
					}
				}
			}

			throw Errors.create("Table "+info+" doesn't exist.", 212992);
		}
		return info;
	}

	/**
	 * Table cursors are always DbfIndexLoader instances, which createIndex and reindexTable rely
	 * on when they cast. Indices are loaded only when the caller asks for ordinary mode and
	 * loadIndices is true.
	 */
	@Override
	protected TableCursor createCursor(SqlContext rs,
		StorageFile tableFile, TableReference matcher, int releaseMode,
		int excludeFlag, boolean ordinaryMode) throws SQLException
	{
		return new DbfIndexLoader(rs, tableFile, matcher, releaseMode,
			getOpenMode(), getConnectionProperties(), excludeFlag, ordinaryMode&&loadIndices);
	}

	/**
	 * Builds a group cursor on the group result set, cast to CursorSource, with the same rule for
	 * loading indices as createCursor.
	 */
	@Override
	protected GroupCursor createGroupCursor(GroupResultSet grs,
		TableReference matcher, int releaseMode, int excludeFlag,
		boolean ordinaryMode) throws SQLException
	{
		return new DbfIndexLoader((CursorSource)grs, matcher, releaseMode,
			getOpenMode(), getConnectionProperties(), excludeFlag, ordinaryMode&&loadIndices);
	}

    /**
     * Resolves a table reference to a storage file. If no plain file exists, the table's parent
     * path is tried as a .dbc container. The result always comes back non-null and may not exist;
     * callers check that themselves.
     */
    private static final StorageFile resolveDbcTable(DbfConnection connection,
		StorageFile table, TableReference m,
		String [] dbfExtensions, boolean includeOtherExtensions, int accessMode)
		throws SQLException
	{
		StorageFile f = BaseConnection.resolveTableFile(connection, table, m,
			dbfExtensions, includeOtherExtensions);
		if(!f.exists())
		{
			// The table may live inside a database container (.dbc) file.
			StorageFile dbcFile = f.getParent();
			// Only a parent that is not a directory can be a container; a missing table in a real
			// directory is returned as it is.
			if(dbcFile != null && !dbcFile.isDirectory())
			{
				// A missing parent without the dbc extension is replaced by a sibling with the
				// same base name; for example, a missing "sales" parent becomes "sales.dbc".
				if(!dbcFile.exists() && !"dbc".equalsIgnoreCase(dbcFile.getExtension()))
				{
					dbcFile = dbcFile.sibling(dbcFile.getBaseName(), "dbc");
				}
				// The table is looked up inside the container only when the container exists and
				// really has the dbc extension. It is then tagged with that container so
				// resolveTable can ask it for a stored file name.
				if(dbcFile.exists() && "dbc".equalsIgnoreCase(dbcFile.getExtension()))
				{
					f = BaseConnection.findTable(dbcFile, f.getBaseName(), dbfExtensions);
					f.setContainer(dbcFile);
				}
			}
		}

		// Only local files are wrapped, and this happens for the container case and the plain case
		// alike.
		if(connection.remoteClient != null && f instanceof LocalFile)
		{
			f = new RemoteFile((LocalFile)f, connection.remoteClient);
		}

		return f;
	}

	/**
	 * Every lookup starts from the connection's base directory and uses the current extension list
	 * and includeOtherExtensions flag.
	 */
	@Override
	protected StorageFile getTableInfo(TableReference matcher) throws SQLException
	{
		return resolveDbcTable(this, getConnectionProperties().baseDirectory, matcher,
			getTableExtensions(), includeOtherExtensions, getOpenMode());
	}

	/**
	 * Passes the open mode, the requested access mode and the connection properties through to
	 * DbfTable.openTable.
	 */
	@Override
	protected TableHandle openTable(StorageFile table,
		int accessMode) throws SQLException
	{
		return DbfTable.openTable(getOpenMode(), table, accessMode, getConnectionProperties());
	}

	/**
	 * When other extensions are allowed, a catalog that does not name a directory is folded into
	 * the table name before the table is resolved; for example, catalog "orders" with table
	 * "backup" becomes table "orders.backup" with no catalog.
	 */
	@Override
	protected int createTableFromStream(boolean revert,
		TableReference matcher,
			InputStream bigData) throws SQLException
	{
		if(this.includeOtherExtensions &&
			matcher.getCatalog()!=null)
		{
			if(!getConnectionProperties().baseDirectory.lookup(matcher.getCatalog()).isDirectory())
			{
				// The catalog part is no directory, so it belongs to the file name.
				matcher.setTableName(matcher.getCatalog()+'.'+(matcher.getTableName()));
				matcher.setCatalog(null);
			}
		}
		// Returns whatever count DbfTable.createFromStream reports for the resolved table.
		return DbfTable.createFromStream(revert, getTableInfo(matcher), bigData, getOpenMode(), getConnectionProperties());
	}

	/**
	 * Creates the table from in-memory rows, using the same catalog folding as
	 * createTableFromStream, then runs any partition statement built for the new table.
	 */
	@Override
	protected int createTableFromArray(boolean revert,
		TableReference matcher,
			ObjectList dataArray,
			ObjectList[] partitions) throws SQLException
	{
		if(this.includeOtherExtensions &&
			matcher.getCatalog()!=null)
		{
			if(!getConnectionProperties().baseDirectory.lookup(matcher.getCatalog()).isDirectory())
			{
				// The catalog part is no directory, so it belongs to the file name.
				matcher.setTableName(matcher.getCatalog()+'.'+(matcher.getTableName()));
				matcher.setCatalog(null);
			}
		}
        // Column types are worked out from the row data itself before the table is written.
        ObjectList types = TypeDetector.detect(
            dataArray, null, null, true, getConnectionProperties());
		int count = DbfTable.createTable(revert, getTableInfo(matcher), dataArray, types, getOpenMode(), getConnectionProperties());
		// The partition statement runs only after at least one row was reported, and its update
		// count is added to the result. The statement is closed even when the update fails.
		if(count>0)
		{
			String pattern = PartitionStatements.build(matcher, partitions);
			if(pattern != null)
			{
				Statement stmt = createStatement();
				try
				{
					count += stmt.executeUpdate(pattern);
				}
				finally
				{
					stmt.close();
				}
			}
		}
		return count;
	}

	/**
	 * Delegates to DbfTable.truncateTable for the resolved table and returns its count.
	 */
	@Override
	protected long truncateTable(boolean revert,
		TableReference matcher) throws SQLException
	{
		return DbfTable.truncateTable(revert, getTableInfo(matcher), getOpenMode(), getConnectionProperties());
	}

	/**
	 * Returns whatever DbfTable.packTable returns for the resolved table.
	 */
	@Override
	protected long countRows(boolean revert,
		TableReference matcher) throws SQLException
	{
		return DbfTable.packTable(revert, getTableInfo(matcher), getOpenMode(), getConnectionProperties());
	}

	/**
	 * Returns 1 when DBFIndex.createIndex returns an index and 0 when it returns null. The cursor
	 * is opened with MODE_THREE and released in the finally block even if building the index
	 * fails.
	 */
	@Override
	protected int createIndex(boolean revert,
			TableReference matcher,
			String indexFileNameUsedForCreatingIndex,
			boolean uniqueRecords,
			IndexColumn [] expressionArray) throws SQLException
	{
		DataCursor cursor = null;
		int accessMode = MODE_THREE;
		try
		{
			// The cursor is opened only to reach the table and its DbfIndexLoader index; the cast
			// holds because createCursor builds only that type.
			cursor = openCursor(5, matcher, accessMode, 0, false);
			return DBFIndex.createIndex(revert, ((DbfIndexLoader)cursor).getIndex(),
				cursor.getTable(), indexFileNameUsedForCreatingIndex,
				uniqueRecords, expressionArray, accessMode, getOpenMode(), getConnectionProperties())==null ? 0 : 1;
		}
		finally
		{
			Cursors.release(cursor, -1);
		}
	}

	/**
	 * Note the argument order: DbfTable.dropIndex takes the resolved file before the revert flag.
	 */
	@Override
	protected int dropIndex(boolean revert,
		TableReference matcher,
		String indexTag,
		ObjectList tagArray) throws SQLException
	{
		return DbfTable.dropIndex(getTableInfo(matcher), revert,
			indexTag, tagArray, getOpenMode(), getConnectionProperties());
	}

	/**
	 * Rebuilds the tags in tagArray through the cursor's index, using the same open-and-release
	 * pattern as createIndex.
	 */
	@Override
	protected int reindexTable(
		TableReference matcher,
			ObjectList tagArray) throws SQLException
	{
		DataCursor cursor = null;
		try
		{
			final int accessMode = MODE_THREE;
			cursor = openCursor(117,
					matcher, accessMode,
					0, false);
			return ((DbfIndexLoader)cursor).getIndex().reindex(cursor.getTable(), tagArray, accessMode, getConnectionProperties());
		}
		catch(SQLException e)
		{
			// Any SQLException from opening the cursor or rebuilding the index is chained under a
			// message that starts with the original message.
			throw Errors.chain("Failed to reindex file for "+e.getMessage(), e);
		}
		finally
		{
			Cursors.release(cursor, -1);
		}
	}

	/**
	 * Reads a sequence of records, each a 32-byte header followed by a value, until a single 0x1A
	 * byte is read. A top-level value becomes a variable; a value read while an array is pending
	 * fills that array instead. A truncated header or value, or an unknown type letter, throws.
	 */
	private static final void loadMemoryFile(DbfConnection connection,
		StorageFile f) throws SQLException
	{
		RandomFile raf = null;
		try
		{
			Options prop = connection.getConnectionProperties();
			// The file is closed in the finally block whether reading ends normally or throws.
			raf = FileFactory.open(f, 6, 4096, prop);

			// The header buffer is reused for every record; valueBytes starts at 64 bytes and is
			// replaced when a longer value arrives.
			byte [] header = new byte[32];
			byte [] valueBytes = new byte[64];
			// Arrays still waiting for elements, each as { remaining count, array }.
			ObjectStack pendingArrays = new ObjectStack();
			int bytesRead;
			int position = 0;
			do
			{
				// Each record is read at an absolute offset that grows by 32 plus the value
				// length; for example, a 'C' record of length 10 starting at 0 puts the next
				// header at 42.
				bytesRead = raf.readAt(position, header);
				if(bytesRead < header.length)
				{
					if(bytesRead==1 && header[0]==0x1a)
					{
						// 0x1A marks the end of the file.
						return;
					}
					throw Errors.create("An invalid memory file", 139264);
				}
				position += header.length;

				// The variable name comes from the first 11 header bytes and is decoded with the
				// connection's charset.
				String name = Texts.decode(ByteArrays.cutAt(
					header, 0, 11, (byte)0), prop.charset);

				final int type;
				final int length;
				// The high bit of the type byte is masked off, so a type byte with the high bit
				// set maps the same way as the letter without it.
				switch(header[11]&0x7f)
				{
				case 'C':
					type = Types.VARCHAR;
					// Only 'C' and 'H' take their length from the header: bytes 16 and 17 for 'C',
					// bytes 12 and 13 for 'H'. The other types use fixed lengths.
					length = Bytes.toInt(header, 16, 2);
					break;
				case 'A':
					type = Types.ARRAY;
					length = 4;
					break;
				case 'H':
					type = 1114;
					length = Bytes.toInt(header, 12, 2);
					break;
				case 'S':
					type = 1114;
					length = 4001;
					break;
				case 'D':
					type = Types.DATE;
					length = 8;
					break;
				case 'N':
					type = Types.DOUBLE;
					length = 8;
					break;
				case 'L':
					type = Types.BOOLEAN;
					length = 1;
					break;
				default:
					throw Errors.create("An unknown data type in memory file", 40960);
				}

				// valueBytes only grows, so it can still hold bytes from an earlier, longer value; every
				// decoder below reads at most length bytes.
				if(valueBytes.length < length)
				{
					valueBytes = new byte[length];
				}
				// A short read of the value throws the same error as a short header.
				if(raf.readRange(position, valueBytes, 0, length)<length)
				{
					throw Errors.create("An invalid memory file", 139264);
				}
				position += length;
				Object value = null;
				switch(type)
				{
				case Types.DOUBLE:
					value = Numbers.numberOf(Double.longBitsToDouble(Bytes.toLong(valueBytes, 0, 8)));
					break;
				case Types.BOOLEAN:
					value = (valueBytes[0]!=0) ? Boolean.TRUE : Boolean.FALSE;
					break;
				case Types.VARCHAR:
					value = Texts.decode(ByteArrays.cutAt(
						valueBytes, 0, length, (byte)0), prop.charset);
					break;
				case Types.DATE:
					double dValue = Double.longBitsToDouble(
						Bytes.toLong(valueBytes, 0, 8));
					// Dates are stored as a double; a value of 1.0E100 or more leaves the variable
					// null, and any smaller value is cast to long and converted.
					if(dValue<1.0E100)
					{
						value = DateConverter.toDate((long)dValue);
					}
					break;
				case 1114:
					// Both 'H' and 'S' records store exactly length bytes as a copy, not the
					// reused buffer.
					value = ByteArrays.copy(valueBytes, 0, length);
					break;
				case Types.ARRAY:
					// The first four value bytes give the element count. The array is registered
					// as a variable at once and filled in place by the records that follow it.
					int count = Bytes.toInt(valueBytes, 0, 4);
					value = new Object[count];
					pendingArrays.push(
                        new Object[] { new Integer(count), value });
					break;
				}
				// An ARRAY record always reaches the else branch, even inside another array, so a
				// nested array becomes its own variable and is not stored as an element.
				if(pendingArrays.size()>0 && type != Types.ARRAY)
				{
					// The value is the next element of a pending array.
					Object [] piece = (Object [])pendingArrays.get(0);
					int remainPieceLength = ((Integer)piece[0]).intValue();
					Object [] elements = (Object [])piece[1];
					// Elements are filled front to back. With a count of 3, the remaining counter
					// goes 3, 2, 1, so the slots are 0, 1 and 2, and the entry is popped once the
					// counter reaches 0.
					elements[elements.length-remainPieceLength] = value;
					remainPieceLength--;
					if(remainPieceLength ==0)
					{
						pendingArrays.pop();
					}
					else
					{
						piece[0] = new Integer(remainPieceLength);
					}
				}
				else
				{
					// The variable keeps the type found from the header; 'H' and 'S' records both
					// get type 1114.
					connection.addVariable(
						new Variable(new Identifier(name), type, value));
				}
			}
			while(true);
		}
		finally
		{
			if(raf != null)
			{
				raf.close();
			}
		}
	}
}
