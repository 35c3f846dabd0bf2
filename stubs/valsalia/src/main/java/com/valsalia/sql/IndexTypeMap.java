package com.valsalia.sql;

/** Stand-in for the driver base's map of index types to file extensions; its lookups are declared only, behind the DBF driver's evaluation check. */
public class IndexTypeMap {

	private final String[] extensions;
	private final int[] types;

	public IndexTypeMap(String[] extensions, int[] types) {
		this.extensions = extensions;
		this.types = types;
	}

	public String getExtension(int type) { throw new UnsupportedOperationException(); }
	public int getType(String extension) { throw new UnsupportedOperationException(); }
	public IndexTypeMap withOverride(Object properties, String name, int type, IndexTypeMap defaults) { throw new UnsupportedOperationException(); }
}
