package com.caigen.global;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class Constants {
	public static java.sql.Timestamp BLANK_TIMESTAMP;
	public static java.sql.Date BLANK_DATE;
	public static int[] SORT_TYPES;
}
