package com.caigen.global;

import java.io.IOException;
import java.sql.SQLException;

/** Stand-in for the driver base's error factory: create is real, the rest is declared only, behind the DBF driver's evaluation check. */
public final class Errors {

	private Errors() {
	}

	/** The code is the vendor error code. */
	public static SQLException create(String message, int code) {
		return new SQLException(message, null, code);
	}

	public static SQLException wrap(IOException e, int code) { throw new UnsupportedOperationException(); }
	public static SQLException chain(String message, SQLException e) { throw new UnsupportedOperationException(); }
	public static SQLException wrap(String message, SQLException e) { throw new UnsupportedOperationException(); }
}
