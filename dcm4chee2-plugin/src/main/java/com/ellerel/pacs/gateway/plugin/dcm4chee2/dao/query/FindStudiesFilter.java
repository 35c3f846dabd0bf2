package com.ellerel.pacs.gateway.plugin.dcm4chee2.dao.query;

import java.util.Map;

/**
 * A where clause (empty, or starting with "where") and the values of its named parameters.
 */
public class FindStudiesFilter {
  private final String whereClause;
  private final Map<String, Object> parameters;

  public FindStudiesFilter(String whereClause, Map<String, Object> parameters) {
    this.whereClause = whereClause;
    this.parameters = parameters;
  }

  public String getWhereClause() {
    return this.whereClause;
  }

  public Map<String, Object> getParameters() {
    return this.parameters;
  }
}
