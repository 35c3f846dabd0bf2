package com.valsalia.io;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class TempFileNamer {
	public TempFileNamer(String a0) { throw new UnsupportedOperationException(); }
}
