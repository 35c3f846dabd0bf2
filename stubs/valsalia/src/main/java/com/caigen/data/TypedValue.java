package com.caigen.data;

/** Stand-in for the driver base's values that carry their own java.sql.Types code. */
public interface TypedValue {
	int getSqlType();
}
