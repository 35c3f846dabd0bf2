package com.valsalia.xml.parse;

import java.sql.SQLException;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class XmlParser {
	public static Object parse(String a0) throws SQLException { throw new UnsupportedOperationException(); }
	public static Object parseLenient(String a0) { throw new UnsupportedOperationException(); }
}
