package com.valsalia.sql.common;

/** Stand-in for the driver base's currency value: a count of ten-thousandths. */
public class Money extends Number {

	private final long value;

	public Money(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	@Override
	public int intValue() {
		return (int) longValue();
	}

	@Override
	public long longValue() {
		return value / 10000;
	}

	@Override
	public float floatValue() {
		return (float) doubleValue();
	}

	@Override
	public double doubleValue() {
		return value / 10000.0;
	}
}
