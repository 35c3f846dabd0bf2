package com.caigen.global;

/** Stand-in for the driver base's fixed-width values. */
public interface FixedWidthValue {
	int getWidth();
}
