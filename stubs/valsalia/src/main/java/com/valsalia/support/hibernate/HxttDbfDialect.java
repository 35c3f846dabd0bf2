package com.valsalia.support.hibernate;

import org.hibernate.dialect.Dialect;

/** Stand-in for the DBF driver's Hibernate dialect, which the Conquest plug-in names: Hibernate 5's plain Dialect. */
public class HxttDbfDialect extends Dialect {
}
