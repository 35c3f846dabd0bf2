/*
 * Driver variant, built with code 2, whose connect opens a DbfConnection before returning it. URLs
 * it does not accept give null, as JDBC drivers do.
 */
package com.valsalia.sql.dbf;

import com.valsalia.io.Options;
import com.valsalia.sql.HxttDriver;
import com.valsalia.sql.UrlParser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class EmbeddedDriver extends HxttDriver {

	public EmbeddedDriver() throws SQLException {
		super(2);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}

		Options conn = UrlParser.parse(driverType, url, info);
		// An empty path becomes null, and one trailing slash or backslash is removed, e.g. "data/"
		// becomes "data".
		if (conn.path.length() == 0) {
			conn.path = null;
		} else if (conn.path.length() > 0 && (conn.path.charAt(conn.path.length() - 1) == '/' || conn.path.charAt(conn.path.length() - 1) == '\\')) {
			conn.path = conn.path.substring(0, conn.path.length() - 1);
		}

		DbfConnection connection = new DbfConnection(conn, HxttDriver.getContext());
		//Embedded JDBC Connection is opened here
		connection.open();
		return connection;
	}
}
