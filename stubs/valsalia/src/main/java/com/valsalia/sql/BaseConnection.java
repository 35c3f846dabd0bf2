/*
 * Unlike a working java.sql.Connection, this stub never yields a usable connection. Its
 * constructor throws SQLException with state 08004 when the evaluation check answers false or
 * can't be run, and UnsupportedOperationException otherwise. Every other public or protected
 * method is abstract or throws UnsupportedOperationException.
 */
package com.valsalia.sql;

import com.caigen.global.ObjectList;
import com.caigen.msg.Messages;
import com.valsalia.io.Options;
import com.valsalia.parser.TableReference;
import com.valsalia.storage.StorageFile;

import java.io.InputStream;
import java.sql.*;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the driver base's connection. Its constructor runs the driver's evaluation check
 * (DataTypeConverter.checkEvaluationPeriod) before anything else and refuses the connection when
 * the check answers false. Everything behind the check is declared only.
 */
public abstract class BaseConnection implements Connection {

	public BaseConnection(Options properties, Messages messages) throws SQLException {
		if (!evaluationPeriod()) {
			throw new SQLException("Evaluation period over: the DBF driver makes no connection.", "08004");
		}
		// Even when the check passes, this stub throws UnsupportedOperationException instead of
		// returning, whereas a JDBC connection is either created or refused with an SQLException.
		throw new UnsupportedOperationException();
	}

	/** The check lies in the driver itself, which is built after this base, so it is called by name. */
	private static boolean evaluationPeriod() throws SQLException {
		try {
			return (Boolean) Class.forName("com.valsalia.sql.common.DataTypeConverter")
				.getMethod("checkEvaluationPeriod").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new SQLException("The DBF driver's evaluation check can't be run.", "08004", e);
		}
	}

	public Options getConnectionProperties() throws SQLException { throw new UnsupportedOperationException(); }
	public void initialize(Options a0, String[] a1) throws SQLException { throw new UnsupportedOperationException(); }
	public int getVersionMajor() { throw new UnsupportedOperationException(); }
	public int getVersionMinor() { throw new UnsupportedOperationException(); }
	public String[] listFiles(StorageFile a0) throws SQLException { throw new UnsupportedOperationException(); }
	public static StorageFile findTable(StorageFile a0, String a1, String[] a2) throws SQLException { throw new UnsupportedOperationException(); }
	public int getOpenMode() throws SQLException { throw new UnsupportedOperationException(); }
	public static StorageFile resolveTableFile(BaseConnection a0, StorageFile a1, TableReference a2, String[] a3, boolean a4) throws SQLException { throw new UnsupportedOperationException(); }
	public DataCursor openCursor(int a0, TableReference a1, int a2, int a3, boolean a4) throws SQLException { throw new UnsupportedOperationException(); }
	public void open() throws SQLException { throw new UnsupportedOperationException(); }
	public void setDeletesVisible(Object a0) throws SQLException { throw new UnsupportedOperationException(); }
	public void addVariable(Variable a0) throws SQLException { throw new UnsupportedOperationException(); }
	protected abstract String getDriverVersion() throws SQLException;
	protected abstract ObjectList getTypeInfo() throws SQLException;
	protected abstract String[] getTableExtensions() throws SQLException;
	protected abstract String[] getAuxiliaryExtensions() throws SQLException;
	protected abstract String[] listTables(StorageFile a0) throws SQLException;
	protected abstract StorageFile resolveTable(TableReference a0) throws SQLException;
	protected abstract TableCursor createCursor(SqlContext a0, StorageFile a1, TableReference a2, int a3, int a4, boolean a5) throws SQLException;
	protected abstract GroupCursor createGroupCursor(GroupResultSet a0, TableReference a1, int a2, int a3, boolean a4) throws SQLException;
	protected abstract StorageFile getTableInfo(TableReference a0) throws SQLException;
	protected abstract TableHandle openTable(StorageFile a0, int a1) throws SQLException;
	protected abstract int createTableFromStream(boolean a0, TableReference a1, InputStream a2) throws SQLException;
	protected abstract int createTableFromArray(boolean a0, TableReference a1, ObjectList a2, ObjectList[] a3) throws SQLException;
	protected abstract long truncateTable(boolean a0, TableReference a1) throws SQLException;
	protected abstract long countRows(boolean a0, TableReference a1) throws SQLException;
	protected abstract int createIndex(boolean a0, TableReference a1, String a2, boolean a3, IndexColumn[] a4) throws SQLException;
	protected abstract int dropIndex(boolean a0, TableReference a1, String a2, ObjectList a3) throws SQLException;
	protected abstract int reindexTable(TableReference a0, ObjectList a1) throws SQLException;
	/**
	 * JDBC makes close on an already closed Connection a no-op, but this stub throws
	 * UnsupportedOperationException on every call.
	 */
	public void close() throws SQLException { throw new UnsupportedOperationException(); }

	public Array createArrayOf(String a0, Object[] a1) throws SQLException { throw new UnsupportedOperationException(); }
	public Blob createBlob() throws SQLException { throw new UnsupportedOperationException(); }
	public CallableStatement prepareCall(String a0) throws SQLException { throw new UnsupportedOperationException(); }
	public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException { throw new UnsupportedOperationException(); }
	public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException { throw new UnsupportedOperationException(); }
	public Clob createClob() throws SQLException { throw new UnsupportedOperationException(); }
	public DatabaseMetaData getMetaData() throws SQLException { throw new UnsupportedOperationException(); }
	public Map<String, Class<?>> getTypeMap() throws SQLException { throw new UnsupportedOperationException(); }
	public NClob createNClob() throws SQLException { throw new UnsupportedOperationException(); }
	public PreparedStatement prepareStatement(String a0) throws SQLException { throw new UnsupportedOperationException(); }
	public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException { throw new UnsupportedOperationException(); }
	public PreparedStatement prepareStatement(String a0, int a1) throws SQLException { throw new UnsupportedOperationException(); }
	public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException { throw new UnsupportedOperationException(); }
	public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException { throw new UnsupportedOperationException(); }
	public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException { throw new UnsupportedOperationException(); }
	public Properties getClientInfo() throws SQLException { throw new UnsupportedOperationException(); }
	public SQLWarning getWarnings() throws SQLException { throw new UnsupportedOperationException(); }
	public SQLXML createSQLXML() throws SQLException { throw new UnsupportedOperationException(); }
	public Savepoint setSavepoint() throws SQLException { throw new UnsupportedOperationException(); }
	public Savepoint setSavepoint(String a0) throws SQLException { throw new UnsupportedOperationException(); }
	/**
	 * JDBC createStatement returns a new Statement or throws SQLException, but this stub throws
	 * the unchecked UnsupportedOperationException instead.
	 */
	public Statement createStatement() throws SQLException { throw new UnsupportedOperationException(); }
	public Statement createStatement(int a0, int a1) throws SQLException { throw new UnsupportedOperationException(); }
	public Statement createStatement(int a0, int a1, int a2) throws SQLException { throw new UnsupportedOperationException(); }
	public String getCatalog() throws SQLException { throw new UnsupportedOperationException(); }
	public String getClientInfo(String a0) throws SQLException { throw new UnsupportedOperationException(); }
	public String getSchema() throws SQLException { throw new UnsupportedOperationException(); }
	public String nativeSQL(String a0) throws SQLException { throw new UnsupportedOperationException(); }
	public Struct createStruct(String a0, Object[] a1) throws SQLException { throw new UnsupportedOperationException(); }
	public <T> T unwrap(Class<T> a0) throws SQLException { throw new UnsupportedOperationException(); }
	public boolean getAutoCommit() throws SQLException { throw new UnsupportedOperationException(); }
	/**
	 * JDBC lets isClosed be called after close and then answers true, but this stub throws on
	 * every call.
	 */
	public boolean isClosed() throws SQLException { throw new UnsupportedOperationException(); }
	public boolean isReadOnly() throws SQLException { throw new UnsupportedOperationException(); }
	public boolean isValid(int a0) throws SQLException { throw new UnsupportedOperationException(); }
	/**
	 * Under the JDBC Wrapper contract isWrapperFor returns a boolean, but this stub throws
	 * instead.
	 */
	public boolean isWrapperFor(Class<?> a0) throws SQLException { throw new UnsupportedOperationException(); }
	public int getHoldability() throws SQLException { throw new UnsupportedOperationException(); }
	public int getNetworkTimeout() throws SQLException { throw new UnsupportedOperationException(); }
	public int getTransactionIsolation() throws SQLException { throw new UnsupportedOperationException(); }
	public void abort(java.util.concurrent.Executor a0) throws SQLException { throw new UnsupportedOperationException(); }
	public void clearWarnings() throws SQLException { throw new UnsupportedOperationException(); }
	public void commit() throws SQLException { throw new UnsupportedOperationException(); }
	public void releaseSavepoint(Savepoint a0) throws SQLException { throw new UnsupportedOperationException(); }
	public void rollback() throws SQLException { throw new UnsupportedOperationException(); }
	public void rollback(Savepoint a0) throws SQLException { throw new UnsupportedOperationException(); }
	public void setAutoCommit(boolean a0) throws SQLException { throw new UnsupportedOperationException(); }
	public void setCatalog(String a0) throws SQLException { throw new UnsupportedOperationException(); }
	public void setClientInfo(Properties a0) throws SQLClientInfoException { throw new UnsupportedOperationException(); }
	public void setClientInfo(String a0, String a1) throws SQLClientInfoException { throw new UnsupportedOperationException(); }
	public void setHoldability(int a0) throws SQLException { throw new UnsupportedOperationException(); }
	public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws SQLException { throw new UnsupportedOperationException(); }
	public void setReadOnly(boolean a0) throws SQLException { throw new UnsupportedOperationException(); }
	public void setSchema(String a0) throws SQLException { throw new UnsupportedOperationException(); }
	public void setTransactionIsolation(int a0) throws SQLException { throw new UnsupportedOperationException(); }
	public void setTypeMap(Map<String, Class<?>> a0) throws SQLException { throw new UnsupportedOperationException(); }
}
