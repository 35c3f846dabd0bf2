/*
 * Supplies the study JPQL for StudyDaoBaseJpa: a count of studies since a date, per-instance
 * metadata for one study, and a study search listing. When studyNotesDao.isSupported() is true,
 * the metadata and search queries left join the notes and return 0 or 1 for whether a note exists;
 * otherwise they return the constant 2. Search filters are written into the query as quoted
 * literals through escapeLiteral, so no search parameters are bound. Each column count must match
 * the number of items in the matching select list.
 */
package com.ellerel.pacs.gateway.dcm4chee4.dao.jpa;

import com.ellerel.pacs.gateway.dcm4chee.dao.StudyNotesDao;
import com.ellerel.pacs.gateway.dcm4chee.dao.jpa.StudyDaoBaseJpa;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;
import com.ellerel.pacs.gateway.sdk.utils.Constants;

import java.time.LocalDate;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudyDaoJpa extends StudyDaoBaseJpa {

    private static final Logger LOG = LoggerFactory.getLogger(StudyDaoJpa.class);

    public StudyDaoJpa(EntityManagerFactory emf, StudyNotesDao studyNotesDao) {
        super(emf, studyNotesDao);
    }

    protected String getStudyCountsByIntervalJpql(String dateParamName) {
        // Counts studies on or after the given date; the bound value comes from
        // getStudyCountsDateParameter.
        return "select count(*) from Study where date >= :" + dateParamName;
    }

    /**
     * The date is bound as a formatted string, like the date literals in the search clause, and
     * not as a LocalDate.
     */
    protected Object getStudyCountsDateParameter(LocalDate date) {
        return date.format(Constants.PACS_DB_DATE_FORMATTER);
    }

    protected String getMetadataJpql(String paramName, boolean disableModalitiesFilter) {
        var jpql = new StringBuilder();
        jpql.append("select");
        jpql.append(" s.uid,");
        jpql.append(" s.date,");
        jpql.append(" s.time,");
        jpql.append(" p.id,");
        jpql.append(" p.name,");
        jpql.append(" p.birthdate,");
        jpql.append(" se.uid,");
        jpql.append(" se.description,");
        jpql.append(" se.modality,");
        jpql.append(" se.srcAETitle,");
        jpql.append(" i.sopIuid,");
        jpql.append(" i.sopCuid,");
        jpql.append(" fr.filePath,");
        jpql.append(" fr.fileTsUid,");
        jpql.append(" fs.fsUri,");
        // 1 means at least one note row joined, 0 means none and 2 means notes are not supported;
        // the matching group by entry must be the same expression.
        jpql.append(this.studyNotesDao.isSupported() ? " case when n.pk is null then 0 else 1 end," : " 2,");
        // '*' maps to -1 before the integer cast, so such series sort first; alias seriesNo is
        // used by the order by.
        jpql.append(" cast((case when trim(se.seriesNo) = '*' then '-1' else se.seriesNo end) as integer) as seriesNo,");
        jpql.append(" cast((case when trim(i.instNo) = '*' then '-1' else i.instNo end) as integer) as instanceNo,");
        jpql.append(" i.date,");
        jpql.append(" i.time,");
        jpql.append(" i.pk");
        jpql.append(" from Study s");
        jpql.append(" join s.patient p");
        jpql.append(" join s.series se");
        jpql.append(" join se.instance i");
        jpql.append(" left join i.fileRef fr");
        jpql.append(" left join fr.fileSystem fs");
        // Alias n exists only when this join is added, so this condition and the notes case
        // expressions must check the same flag.
        if (this.studyNotesDao.isSupported()) {
            jpql.append(" left join s.notes n");
        }
        jpql.append(" where s.uid = :" + paramName);
        jpql.append(" and i.replaced = 0");
        // Drops series with modality KO or PR or with the description 'presentation state' in any
        // letter case; the explicit null checks keep series whose modality or description is null.
        if (!disableModalitiesFilter) {
            jpql.append(" and (se.modality is null or se.modality not in ('KO', 'PR'))");
            jpql.append(" and (se.description is null or lower(se.description) != 'presentation state')");
        }

        // Grouping on every selected expression merges the extra rows that several notes per study
        // would produce, leaving one row per instance.
        jpql.append(" group by");
        jpql.append(" s.uid,");
        jpql.append(" s.date,");
        jpql.append(" s.time,");
        jpql.append(" p.id,");
        jpql.append(" p.name,");
        jpql.append(" p.birthdate,");
        jpql.append(" se.uid,");
        jpql.append(" se.description,");
        jpql.append(" se.modality,");
        jpql.append(" se.srcAETitle,");
        jpql.append(" i.sopIuid,");
        jpql.append(" i.sopCuid,");
        jpql.append(" fr.filePath,");
        jpql.append(" fr.fileTsUid,");
        jpql.append(" fs.fsUri,");
        jpql.append(this.studyNotesDao.isSupported() ? " case when n.pk is null then 0 else 1 end," : " 2,");
        jpql.append(" cast((case when trim(se.seriesNo) = '*' then '-1' else se.seriesNo end) as integer),");
        jpql.append(" cast((case when trim(i.instNo) = '*' then '-1' else i.instNo end) as integer),");
        jpql.append(" i.date,");
        jpql.append(" i.time,");
        jpql.append(" i.pk");

        // Within equal series and instance numbers, the newest date, then time, then the highest
        // pk come first.
        jpql.append(" order by seriesNo, instanceNo, i.date desc, i.time desc, i.pk desc");

        return jpql.toString();
    }

    public int getMetadataColumnCount() {
        // Must equal the 21 select items in getMetadataJpql.
        return 21;
    }

    /**
     * Series are joined only to select se.srcAETitle and to let the where clause filter on series
     * modality and description.
     */
    protected String getStudiesSearchJpql(String whereClause) {
        var jpql = new StringBuilder();
        jpql.append("select");
        jpql.append(" s.pk,");
        jpql.append(" s.uid,");
        jpql.append(" s.id,");
        jpql.append(" p.id,");
        jpql.append(" p.name,");
        jpql.append(" p.birthdate,");
        jpql.append(" s.modalities,");
        jpql.append(" s.description,");
        jpql.append(" s.date,");
        jpql.append(" s.time,");
        jpql.append(" s.accessionNumber,");
        jpql.append(" s.referingPhysician,");
        jpql.append(" se.srcAETitle,");
        jpql.append(this.studyNotesDao.isSupported() ? " case when n.pk is null then 0 else 1 end," : " 2,");
        jpql.append(" p.sex,");
        jpql.append(" s.createdTime");
        jpql.append(" from Study s");
        jpql.append(" join s.patient p");
        jpql.append(" join s.series se");
        if (this.studyNotesDao.isSupported()) {
            jpql.append(" left join s.notes n");
        }

        // No space is added after "where", so the clause must start with one, as
        // getStudySearchWhereClause's does.
        jpql.append(" where" + whereClause);

        jpql.append(" group by");
        jpql.append(" s.pk,");
        jpql.append(" s.uid,");
        jpql.append(" s.id,");
        jpql.append(" p.id,");
        jpql.append(" p.name,");
        jpql.append(" p.birthdate,");
        jpql.append(" s.modalities,");
        jpql.append(" s.description,");
        jpql.append(" s.date,");
        jpql.append(" s.time,");
        jpql.append(" s.accessionNumber,");
        jpql.append(" s.referingPhysician,");
        jpql.append(" se.srcAETitle,");
        jpql.append(this.studyNotesDao.isSupported() ? " case when n.pk is null then 0 else 1 end," : " 2,");
        jpql.append(" p.sex,");
        jpql.append(" s.createdTime");

        jpql.append(" order by s.date desc, s.time desc");

        return jpql.toString();
    }

    protected String getStudySearchWhereClause(StudySearchForm searchForm) {
        // This exclusion applies even when the form is null or has no fields set.
        var result = " (se.modality is null or (se.modality not in ('PR', 'KO'))) and (se.description is null or lower(se.description) != 'presentation state')";

        // A null or empty form field adds no condition.
        if (null == searchForm) return result;
        if (null != searchForm.getPatientId() && !searchForm.getPatientId().isEmpty()) {
            // Exact mode is case-insensitive equality; otherwise "ab" becomes like lower('%ab%'),
            // a case-insensitive substring match.
            result += searchForm.isExactPatientId() ? " and lower(p.id) = lower('" + escapeLiteral(searchForm.getPatientId()) + "')" : " and lower(p.id) like lower('%" + escapeLiteral(searchForm.getPatientId()) + "%')";
        }

        if (null != searchForm.getPatientName() && !searchForm.getPatientName().isEmpty()) {
            result += " and lower(p.name) like lower('%" + escapeLiteral(searchForm.getPatientName()) + "%')";
        }

        if (null != searchForm.getAccessionNo() && !searchForm.getAccessionNo().isEmpty()) {
            result += " and lower(s.accessionNumber) like lower('%" + escapeLiteral(searchForm.getAccessionNo()) + "%')";
        }

        if (null != searchForm.getStudyDescription() && !searchForm.getStudyDescription().isEmpty()) {
            result += " and lower(s.description) like lower('%" + escapeLiteral(searchForm.getStudyDescription()) + "%')";
        }

        if (null != searchForm.getStudyDateTo()) {
            // Both date limits are inclusive and are written as quoted strings in
            // PACS_DB_DATE_FORMAT.
            result += " and s.date <= '" + Constants.PACS_DB_DATE_FORMAT.format(searchForm.getStudyDateTo()) + "'";
        }

        if (null != searchForm.getStudyDateFrom()) {
            result += " and s.date >= '" + Constants.PACS_DB_DATE_FORMAT.format(searchForm.getStudyDateFrom()) + "'";
        }

        if (null != searchForm.getModalities() && !searchForm.getModalities().isEmpty()) {
            // Each modality is escaped and quoted, so ["CT", "MR"] becomes in ('CT', 'MR').
            result += " and se.modality in ('" + searchForm.getModalities().stream().map(StudyDaoJpa::escapeLiteral).collect(Collectors.joining("', '")) + "')";
        }

        return result;
    }

    // Doubles single quotes so user input stays inside the quoted query literal
    private static String escapeLiteral(String value) {
        // For example O'Brien becomes O''Brien; a null value returns null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Nothing is bound because every search value is already written into the where clause as a
     * literal.
     */
    protected void setStudySearchQueryParameters(StudySearchForm searchForm, Query query) {
        // Do nothing
    }

    @Override
    public int getStudiesSearchColumnCount() {
        // Must equal the 16 select items in getStudiesSearchJpql.
        return 16;
    }
}
