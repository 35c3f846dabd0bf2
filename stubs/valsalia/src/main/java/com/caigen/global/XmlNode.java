package com.caigen.global;

import java.sql.SQLException;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public interface XmlNode {
	void writeTo(Object a0, TextBuffer a1, String a2) throws SQLException;
}
