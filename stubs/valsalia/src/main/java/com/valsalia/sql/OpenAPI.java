package com.valsalia.sql;

/** Stand-in for the driver base's open API, which the DBF driver's OpenAPI extends. */
public class OpenAPI {
}
