/*
 * Turns a map of tag-keyed filter values into a FindStudiesQuery for PacsDao. Any key outside the
 * supported set makes the whole search return nothing. Otherwise the values are cast to String and
 * passed to FindStudiesFilterBuilder, and the resulting where clause fills the %s slot of a fixed
 * select. Each strict tag pairs with its plain counterpart to choose exact or partial matching.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee2.dao.query;

import com.ellerel.pacs.gateway.sdk.model.Tags;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindStudiesQueryBuilder {
  private static final Logger LOG = LoggerFactory.getLogger(FindStudiesQueryBuilder.class);

  private static final String E = "s"; // study entity
  private static final String P = "p"; // patient entity
  private static final String S = "sr"; // series entity

  // final query has additional where conditions (can be empty)
  private static final String JPQL = new StringBuilder()
      .append("select ").append(E).append(".uid, ")
        .append(E).append(".dateTime, ").append(E).append(".description, ")
        .append(E).append(".accessionNumber, ").append(E).append(".createdTime, ")
        .append(E).append(".modalities, ")
        .append(P).append(".id, ").append(P).append(".name, ")
        .append(S).append(".sourceAET")
      .append(" from StudyEntity ").append(E)
      .append(" join ").append(E).append(".patient ").append(P)
      .append(" join ").append(E).append(".series ").append(S)
      .append(" %s ")
      .append("group by ").append(E).append(".uid, ")
        .append(E).append(".dateTime, ").append(E).append(".description, ")
        .append(E).append(".accessionNumber, ").append(E).append(".createdTime, ")
        .append(E).append(".modalities, ")
        .append(P).append(".id, ").append(P).append(".name, ")
        .append(S).append(".sourceAET")
      .append(" order by ").append(E).append(".dateTime desc")
    .toString();

  /**
   * A filter key must be in this set, or build returns the empty-result query.
   */
  private final Set<Integer> supportedFilters = new HashSet<>(Arrays.asList(
      Tags.STUDY_INSTANCE_UID,

      Tags.STRICT_PATIENT_ID,
      Tags.PATIENT_ID,
      Tags.PATIENT_NAME,

      Tags.STRICT_ACCESSION_NUMBER,
      Tags.ACCESSION_NUMBER,

      Tags.STUDY_DESCRIPTION,

      Tags.STUDY_DATE,

      Tags.SOURCE_AE_TITLE,
      Tags.MODALITY

      // TODO: ANY_TAG
  ));

  private final Map<Integer, Object> filters;

  public FindStudiesQueryBuilder(Map<Integer, Object> filters) {
    this.filters = filters;
  }

  public FindStudiesQuery build() {
    // If at least one filter is not supported, return empty query (with non supported filters log)
    Set<Integer> unsupportedFilters = this.getUnsupportedFilters();
    if (!unsupportedFilters.isEmpty()) {
      LOG.warn("Unsupported filters found {}. Empty studies list will be returned.", unsupportedFilters);
      // The query keeps its normal shape, so the caller runs it like any other, and it binds no
      // parameters because the clause has none.
      return new FindStudiesQuery(String.format(JPQL, "where 1=0"), Collections.emptyMap()); // where false
    }

    // build filter
    FindStudiesFilter findStudiesFilter = new FindStudiesFilterBuilder()
      .withStudyUid((String) filters.get(Tags.STUDY_INSTANCE_UID))

      .withPatientId((String) filters.get(Tags.STRICT_PATIENT_ID), (String) filters.get(Tags.PATIENT_ID))
      .withPatientName((String) filters.get(Tags.PATIENT_NAME))

      .withAccessionNumber((String) filters.get(Tags.STRICT_ACCESSION_NUMBER), (String) filters.get(Tags.ACCESSION_NUMBER))

      .withStudyDescription((String) filters.get(Tags.STUDY_DESCRIPTION))

      .withStudyDate((String) filters.get(Tags.STUDY_DATE))

      .withSourceAET((String) filters.get(Tags.SOURCE_AE_TITLE))
      .withModality((String) filters.get(Tags.MODALITY))

      .build();

    // build query
    return new FindStudiesQuery(String.format(JPQL, findStudiesFilter.getWhereClause()), findStudiesFilter.getParameters());
  }

  private Set<Integer> getUnsupportedFilters() {
    // if combining the sets adds no new keys, all filters are supported and an empty set is returned
    Set<Integer> combinedFilters = new HashSet<>();
    combinedFilters.addAll(supportedFilters);
    combinedFilters.addAll(filters.keySet());

    // Example: with supported {A, B} and filters {B, X}, the union {A, B, X} is larger, and
    // removing the supported keys leaves {X}.
    if (supportedFilters.size() != combinedFilters.size()) {
      combinedFilters.removeAll(supportedFilters);
      return combinedFilters;

    } else {
      return Collections.emptySet();
    }
  }
}
