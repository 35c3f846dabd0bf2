package com.caigen.global;

import java.util.ArrayList;

/** Stand-in for the driver base's growable list. */
public class ObjectList extends ArrayList<Object> {

	public ObjectList() {
	}

	public ObjectList(int capacity) {
		super(capacity);
	}

	public void copyInto(Object[] target) {
		toArray(target);
	}
}
