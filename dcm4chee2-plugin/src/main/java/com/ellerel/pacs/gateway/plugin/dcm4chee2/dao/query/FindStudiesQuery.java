/*
 * Holds the finished study-search JPQL and the named parameters that PacsDao binds to it.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee2.dao.query;

import java.util.HashMap;
import java.util.Map;

public class FindStudiesQuery {
  private String jpql;
  private Map<String, Object> parameters = new HashMap<>();

  public FindStudiesQuery(String jpql, Map<String, Object> parameters) {
    this.jpql = jpql;
    this.parameters = parameters;
  }

  public String getJpql() {
    return this.jpql;
  }

  public Map<String, Object> getParameters() {
    return this.parameters;
  }
}
