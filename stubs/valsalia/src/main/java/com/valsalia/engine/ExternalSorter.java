package com.valsalia.engine;

import com.valsalia.io.Options;
import com.valsalia.io.TempFileNamer;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class ExternalSorter {
	public ExternalSorter(Object a0, int a1, Object a2, Object a3, Object a4, Object a5, short a6, int[] a7, Object a8, TempFileNamer a9, Options a10, Object a11) { throw new UnsupportedOperationException(); }
	public void add(byte[] a0, int a1) { throw new UnsupportedOperationException(); }
	public void finish(int a0) { throw new UnsupportedOperationException(); }
	public long count() { throw new UnsupportedOperationException(); }
	public void close() { throw new UnsupportedOperationException(); }
}
