/*
 * The getters return the values given to the constructor; table, index, name and sqlType are
 * accepted but discarded.
 */
package com.valsalia.sql.common;

/** Stand-in for the driver base's result column description: it answers from what it was made with. */
public class ColumnInfo {

	private final int precision;
	private final int charLength;
	private final int scale;
	private final int defaultPrecision;
	private final Object className;

	public ColumnInfo(Object table, int index, String name, int sqlType, int precision, int charLength,
			int scale, int defaultPrecision, Object className) {
		this.precision = precision;
		this.charLength = charLength;
		this.scale = scale;
		this.defaultPrecision = defaultPrecision;
		this.className = className;
	}

	public int getCharLength() {
		return charLength;
	}

	public int getPrecision() {
		return precision;
	}

	public int getDefaultPrecision() {
		return defaultPrecision;
	}

	public int getScale() {
		return scale;
	}

	public String getClassName() {
		return className == null ? null : className.toString();
	}
}
