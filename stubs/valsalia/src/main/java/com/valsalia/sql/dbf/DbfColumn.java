/*
 * The constructor and every method, static ones included, throw UnsupportedOperationException, so
 * no DbfColumn can exist and calls such as define or sqlTypeFor fail at once; the public fields
 * are plain storage with no checks.
 */
package com.valsalia.sql.dbf;

import com.valsalia.sql.Column;
import com.valsalia.sql.ColumnDefinition;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class DbfColumn implements Column {
	public DbfColumn(int a0, int a1) { throw new UnsupportedOperationException(); }
	public int offset;
	public byte type;
	public int nextValue;
	public short step;
	public boolean binary;
	public boolean nullable;
	public boolean system;
	public int nullBit;
	public byte[] alias;
	public int getSqlType() { throw new UnsupportedOperationException(); }
	public void setNullability(int a0) { throw new UnsupportedOperationException(); }
	public int getLength() { throw new UnsupportedOperationException(); }
	public byte getScale() { throw new UnsupportedOperationException(); }
	public void setAutoIncrement(boolean a0) { throw new UnsupportedOperationException(); }
	public void setScale(int a0) { throw new UnsupportedOperationException(); }
	public void setHidden(boolean a0) { throw new UnsupportedOperationException(); }
	public byte[] nameBytes(String a0) { throw new UnsupportedOperationException(); }
	public boolean isAutoIncrement() { throw new UnsupportedOperationException(); }
	public void setIndex(int a0) { throw new UnsupportedOperationException(); }
	public static void define(DbfColumn a0, ColumnDefinition a1, boolean a2, boolean a3, boolean a4, boolean a5, Object a6) { throw new UnsupportedOperationException(); }
	public int getNullability() { throw new UnsupportedOperationException(); }
	public void setName(String a0) { throw new UnsupportedOperationException(); }
	public void setLength(int a0) { throw new UnsupportedOperationException(); }
	public Object getElementType() { throw new UnsupportedOperationException(); }
	public String getName() { throw new UnsupportedOperationException(); }
	public boolean isPhysical() { throw new UnsupportedOperationException(); }
	public boolean isMarker() { throw new UnsupportedOperationException(); }
	public void setElementType(int[] a0) { throw new UnsupportedOperationException(); }
	public int getIndex() { throw new UnsupportedOperationException(); }
	public String getDisplayName(String a0) { throw new UnsupportedOperationException(); }
	public static Object sqlTypeFor(Object a0, boolean a1, short a2) { throw new UnsupportedOperationException(); }
	public void setPrecision(Object a0) { throw new UnsupportedOperationException(); }
	public void setSqlType(Object a0) { throw new UnsupportedOperationException(); }
	public boolean isMemo() { throw new UnsupportedOperationException(); }
	public Column getBase() { throw new UnsupportedOperationException(); }
	public int getKind() { throw new UnsupportedOperationException(); }
	public boolean isVirtual() { throw new UnsupportedOperationException(); }
}
