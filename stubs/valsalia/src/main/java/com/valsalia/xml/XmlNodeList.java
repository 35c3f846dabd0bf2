package com.valsalia.xml;

/** Stand-in: declared only, behind the DBF driver's evaluation check. */
public interface XmlNodeList {

}
