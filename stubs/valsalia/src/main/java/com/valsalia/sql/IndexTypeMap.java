package com.valsalia.sql;

/**
 * Stand-in for the driver base's map of index types to file extensions. The DBF driver builds its
 * default map when DBFIndex loads; the lookups are declared only, behind the evaluation check.
 */
public class IndexTypeMap {

	public IndexTypeMap(String[] extensions, int[] types) {
	}

	public String getExtension(int type) { throw new UnsupportedOperationException(); }
	public int getType(String extension) { throw new UnsupportedOperationException(); }
	public IndexTypeMap withOverride(Object properties, String name, int type, IndexTypeMap defaults) { throw new UnsupportedOperationException(); }
}
