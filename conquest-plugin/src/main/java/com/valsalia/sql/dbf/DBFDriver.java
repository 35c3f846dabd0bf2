package com.valsalia.sql.dbf;

import com.valsalia.sql.HxttDriver;

/**
 * The DBF JDBC Driver. It registers itself when the class is loaded.
 */
public class DBFDriver extends HxttDriver {

	static {
		// Because registration happens in the static initializer, loading this class, for example
		// through Class.forName, is enough to make the driver available.
		HxttDriver.register(new DBFDriver());
	}

	public DBFDriver() {
		super(1);
	}

	public static final void releaseAll() {
		DbfTable.clearPool();
		System.runFinalization();
		System.gc();
	}

	private static final String getVersion() {
		return "Tabellio DBF JDBC4.2 Driver (Version 7.0.073)"+" Compiled: February 22, 2020\r\nCopyright: Alex Sample";
	}

	public static void main(String[] args) {
		System.out.println(getVersion());
	}

}
