package com.valsalia.sql;

import com.caigen.msg.Messages;
import com.valsalia.io.Options;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the driver base: the JDBC Driver that answers jdbc:dbf: URLs. A connection of
 * driver type 1 is the DBF driver's DbfConnection, whose base runs the evaluation check first.
 */
public abstract class HxttDriver implements Driver {

	private static final String PREFIX = "jdbc:dbf:";
	private static final Messages context = new Messages();

	protected final int driverType;

	public HxttDriver(int driverType) {
		this.driverType = driverType;
	}

	public static void register(HxttDriver driver) {
		try {
			DriverManager.registerDriver(driver);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Messages getContext() {
		return context;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
	}

	/** The connection class is the driver's own, which is built after this base, so it is named. */
	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Options options = UrlParser.parse(driverType, url, info);
		try {
			return (Connection) Class.forName("com.valsalia.sql.dbf.DbfConnection")
				.getConstructor(Options.class, Messages.class).newInstance(options, getContext());
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof SQLException) {
				throw (SQLException) e.getCause();
			}
			throw new SQLException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 7;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
