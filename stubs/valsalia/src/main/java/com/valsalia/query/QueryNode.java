package com.valsalia.query;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public interface QueryNode {

}
