package com.valsalia.sql.common;

import java.nio.charset.StandardCharsets;

/** Stand-in for the driver base's stream of a text's UTF-8 bytes. */
public class TextInputStream extends ByteInputStream {

	public TextInputStream(String text) {
		super(text.getBytes(StandardCharsets.UTF_8));
	}
}
