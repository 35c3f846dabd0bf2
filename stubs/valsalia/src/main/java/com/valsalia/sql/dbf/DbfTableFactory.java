package com.valsalia.sql.dbf;

/** Stand-in for the factory that the table pool opens DBF tables with: behind the DBF driver's evaluation check. */
public class DbfTableFactory {
}
