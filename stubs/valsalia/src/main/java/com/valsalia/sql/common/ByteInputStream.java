package com.valsalia.sql.common;

import java.io.ByteArrayInputStream;

/** Stand-in for the driver base's stream over a value's bytes. */
public class ByteInputStream extends ByteArrayInputStream {

	public ByteInputStream(byte[] bytes) {
		super(bytes);
	}
}
