package com.valsalia.sql.common;

import java.nio.charset.StandardCharsets;

/** Stand-in for the driver base's ASCII stream of a text: a character outside ASCII reads as '?'. */
public class StringInputStream extends ByteInputStream {

	public StringInputStream(String text) {
		super(text.getBytes(StandardCharsets.US_ASCII));
	}
}
