package com.valsalia.types;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public final class DataTypes {
	public static boolean isCharacterType(Object a0) { throw new UnsupportedOperationException(); }
}
