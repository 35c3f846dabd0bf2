package com.valsalia.sql;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public interface PageFile {
	void readPage(int a0, byte[] a1, byte[] a2);
	void writePage(long a0, byte[] a1);
	void writeParts(long a0, byte[] a1, byte[] a2);
}
