/*
 * Collects JPQL where-conditions and their named parameters for the study search, one chainable
 * method per filter, and joins them into a FindStudiesFilter. Each with-method adds nothing when
 * its value is null or blank, so absent filters do not restrict the query. Conditions use the
 * aliases s, p and sr that the enclosing query defines for study, patient and series. Text
 * conditions lowercase both the column and the parameter, so matching ignores case.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee2.dao.query;

import com.ellerel.pacs.gateway.plugin.dcm4chee2.util.DataUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindStudiesFilterBuilder {
  private static final Logger LOG = LoggerFactory.getLogger(FindStudiesFilterBuilder.class);

  /**
   * Conditions and parameters grow in step: each condition names a parameter that is stored in the
   * map under the same key without the colon.
   */
  private final List<String> filterFields = new LinkedList<>();
  private final Map<String, Object> parameters = new HashMap<>();

  public FindStudiesFilterBuilder withStudyUid(String filterValue) {
    if (this.isStringNotEmpty(filterValue)) {
      this.filterFields.add("s.uid = :uid");
      // Only the study UID is trimmed; the other text values reach the query as given.
      this.parameters.put("uid", filterValue.trim());
    }
    return this;
  }

  public FindStudiesFilterBuilder withPatientId(String strictFilterAttr, String filterValue) {
    // The strict flag is tested only for being non-blank and its content is ignored; with the flag
    // set and no value, no patient condition is added.
    if (this.isStringNotEmpty(strictFilterAttr)) {
      if (this.isStringNotEmpty(filterValue)) {
        // exact match (case-insensitive)
        this.filterFields.add(this.getStringFilterStrictCondition("p", "id", ":pid"));
        this.parameters.put("pid", filterValue);
      }
    } else if (this.isStringNotEmpty(filterValue)) {
      // partial match (case-insensitive)
      this.filterFields.add(this.getStringFilterPartCondition("p", "id", ":pid"));
      // Wrapping in % makes 'smi' match 'Smith'; any % or _ the caller sends also acts as a like
      // wildcard.
      this.parameters.put("pid", "%" + filterValue + "%");
    }

    return this;
  }

  public FindStudiesFilterBuilder withPatientName(String filterValue) {
    if (this.isStringNotEmpty(filterValue)) {
      // partial match (case-insensitive)
      this.filterFields.add(this.getStringFilterPartCondition("p", "name", ":pname"));
      this.parameters.put("pname", "%" + filterValue + "%");
    }

    return this;
  }

  public FindStudiesFilterBuilder withAccessionNumber(String strictFilterAttr, String filterValue) {
    if (this.isStringNotEmpty(strictFilterAttr)) {
      if (this.isStringNotEmpty(filterValue)) {
        // exact match (case-insensitive)
        this.filterFields.add(this.getStringFilterStrictCondition("s", "accessionNumber", ":accNo"));
        this.parameters.put("accNo", filterValue);
      }
    } else if (this.isStringNotEmpty(filterValue)) {
      // partial match (case-insensitive)
      this.filterFields.add(this.getStringFilterPartCondition("s", "accessionNumber", ":accNo"));
      this.parameters.put("accNo", "%" + filterValue + "%");
    }

    return this;
  }

  public FindStudiesFilterBuilder withStudyDescription(String filterValue) {
    if (this.isStringNotEmpty(filterValue)) {
      // partial match (case-insensitive)
      this.filterFields.add(this.getStringFilterPartCondition("s", "description", ":desc"));
      this.parameters.put("desc", "%" + filterValue + "%");
    }

    return this;
  }

  public FindStudiesFilterBuilder withStudyDate(String filterValue) {
    if (this.isStringNotEmpty(filterValue)) {
      // Expects 'from-to' day values; split drops trailing empty strings, so '20200101-' has
      // length 1 and means from that day on, while '-20200131' keeps an empty first part and sets
      // only the upper bound.
      String[] dates = filterValue.trim().split("-");

      if (dates.length == 1) {
        // from the given date onwards
        this.filterFields.add("s.dateTime >= :dateFrom");
        // The lower bound gets the suffix 000000 and the upper bound 235959, so a range such as
        // '20200101-20200131' takes in both end days in full.
        this.parameters.put("dateFrom", DataUtil.convertStringToLocalDateTime(DataUtil.FILTER_DB_DATETIME_FORMATTER, dates[0].trim() + "000000"));

      } else if (dates.length == 2) {
        // range (inclusive)
        if (!dates[0].trim().isEmpty()) {
          this.filterFields.add("s.dateTime >= :dateFrom");
          this.parameters.put("dateFrom", DataUtil.convertStringToLocalDateTime(DataUtil.FILTER_DB_DATETIME_FORMATTER, dates[0].trim() + "000000"));
        }
        if (!dates[1].trim().isEmpty()) {
          this.filterFields.add("s.dateTime <= :dateTo");
          this.parameters.put("dateTo", DataUtil.convertStringToLocalDateTime(DataUtil.FILTER_DB_DATETIME_FORMATTER, dates[1].trim() + "235959"));
        }

      } else {
        // Three or more parts add no condition, so the date filter is dropped instead of failing
        // the search.
        LOG.warn("Unsupported date filter format [{}]", filterValue);
        // TODO: unsupported filter Value
      }
    }

    return this;
  }

  public FindStudiesFilterBuilder withSourceAET(String filterValue) {
    if (this.isStringNotEmpty(filterValue)) {
      // partial match (case-insensitive)
      this.filterFields.add(this.getStringFilterPartCondition("sr", "sourceAET", ":sourceAET"));
      this.parameters.put("sourceAET", "%" + filterValue + "%");
    }

    return this;
  }

  public FindStudiesFilterBuilder withModality(String filterValue) {
    if (this.isStringNotEmpty(filterValue)) {
      // The regex splits on a single backslash, the DICOM multi-value separator: 'CT\MR' gives two
      // values and an in-list condition, while a value without a backslash is matched exactly and
      // case-sensitively.
      String[] modalities = filterValue.split("\\\\");
      if (modalities.length == 1) {
        // single value
        this.filterFields.add("sr.modality = :modality");
        this.parameters.put("modality", filterValue);
      } else {
        this.filterFields.add("sr.modality in (:modality)");
        this.parameters.put("modality", Arrays.asList(modalities));
      }
    }

    return this;
  }

  public FindStudiesFilter build() {
    // build filter
    String whereClause = String.join(" and ", this.filterFields);
    // With no conditions the clause stays empty, leaving the enclosing query with no where part.
    if (!whereClause.isEmpty()) {
      whereClause = "where " + whereClause;
    }

    return new FindStudiesFilter(whereClause, this.parameters);
  }

  private boolean isStringNotEmpty(String value) {
    return value != null && !value.trim().isEmpty();
  }

  private String getStringFilterStrictCondition(String alias, String field, String parameter) {
    return "lower(" + alias + "." + field + ") = lower(" + parameter + ")";
  }

  private String getStringFilterPartCondition(String alias, String field, String parameter) {
    return "lower(" + alias + "." + field + ") like lower(" + parameter + ")";
  }
}
