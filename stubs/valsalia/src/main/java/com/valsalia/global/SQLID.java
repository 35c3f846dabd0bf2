package com.valsalia.global;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class SQLID {
	public static Object TimeoutFlag;
}
