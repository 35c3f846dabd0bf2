package com.caigen.global;

import java.sql.SQLException;

/** Stand-in for the driver base's conversion errors. */
public final class ConversionErrors {

	private ConversionErrors() {
	}

	/** SQLState 22018: invalid character value for cast. */
	public static SQLException cannotConvert(Object value, String target) {
		return new SQLException("Can't convert " + value + " to " + target + ".", "22018");
	}
}
