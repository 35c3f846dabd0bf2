package com.valsalia.storage;

import java.io.IOException;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public class RemoteClient {
	public RemoteClient(String a0, int a1) throws IOException { throw new UnsupportedOperationException(); }
	public void close() throws IOException { throw new UnsupportedOperationException(); }
}
