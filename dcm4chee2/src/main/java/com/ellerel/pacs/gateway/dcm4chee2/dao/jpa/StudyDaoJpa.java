/*
 * Supplies the JPQL that StudyDaoBaseJpa runs for this schema. It builds a count of studies since
 * a date, per-study metadata rows down to each instance file, and a study search whose where
 * clause is assembled from a StudySearchForm. Where notes are supported, every query that selects
 * the notes column adds a left join to the notes and reports a 0/1 flag; otherwise it selects a
 * constant 2 and omits the join. getStudySearchWhereClause adds the dateFrom and dateTo
 * placeholders that setStudySearchQueryParameters later binds.
 */
package com.ellerel.pacs.gateway.dcm4chee2.dao.jpa;

import com.ellerel.pacs.gateway.dcm4chee.dao.StudyNotesDao;
import com.ellerel.pacs.gateway.dcm4chee.dao.jpa.StudyDaoBaseJpa;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;

import java.sql.Date;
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
	
	/**
	 * Counts studies at or after the bound; the value bound to the parameter comes from
	 * getStudyCountsDateParameter.
	 */
	@Override
	protected String getStudyCountsByIntervalJpql(String dateParamName) {
		return "select count(*) from Study where dateTime >= :" + dateParamName;
	}

	@Override
	protected Object getStudyCountsDateParameter(LocalDate date) {
		// Date.valueOf gives the start of that day in the JVM's local time zone, so studies on the
		// given day itself are counted.
		return Date.valueOf(date);
	}

	/**
	 * Returns 19 columns per instance file. When disableModalitiesFilter is false, it drops KO and
	 * PR series and series described "presentation state", in any letter case.
	 */
	@Override
    protected String getMetadataJpql(String paramName, boolean disableModalitiesFilter) {
        StringBuilder jpql = new StringBuilder();

        jpql.append("select");
        jpql.append(" s.uid,");
        jpql.append(" s.dateTime,");
        jpql.append(" p.id,");
        jpql.append(" p.name,");
        jpql.append(" p.birthdate,");
        jpql.append(" sr.uid,");
        jpql.append(" sr.description,");
        jpql.append(" sr.modality,");
        jpql.append(" sr.srcAETitle,");
        jpql.append(" i.sopIuid,");
        jpql.append(" i.sopCuid,");
        jpql.append(" f.filePath,");
        jpql.append(" f.fileTsUid,");
        jpql.append(" fs.dirPath,");
        // The flag is 1 if the study has a note, 0 if it has none, and a constant 2 when notes are
        // unsupported.
        jpql.append(studyNotesDao.isSupported() ? " case when n.pk is null then 0 else 1 end," : " 2,");
        jpql.append(" cast((case when trim(sr.seriesNo) = '*' then '-1' else sr.seriesNo end) as integer) as seriesNo,");
        jpql.append(" cast((case when trim(i.instNo) = '*' then '-1' else i.instNo end) as integer) as instanceNo,");
        jpql.append(" i.dateTime,");
        jpql.append(" i.pk");

        jpql.append(" from Study s");
        jpql.append(" join s.patient p");
        jpql.append(" join s.series sr");
        jpql.append(" join sr.instance i");
        jpql.append(" left join i.files f");
        jpql.append(" left join f.fileSystem fs");
        // Uses the same condition as the select and group by items, because the alias n exists
        // only when this join is added.
        if (studyNotesDao.isSupported())
            jpql.append(" left join s.notes n");

        jpql.append(" where s.uid = :" + paramName);

        if(!disableModalitiesFilter) {
            // Null modality and description are kept explicitly, since not in and != yield unknown
            // for null and would otherwise drop those rows.
            jpql.append(" and (sr.modality is null or sr.modality not in ('KO', 'PR'))");
            jpql.append(" and (sr.description is null or lower(sr.description) != 'presentation state')");
        }

        // Repeats every select expression, so the extra rows that several notes per study would
        // produce collapse into one.
        jpql.append(" group by");

        jpql.append(" s.uid,");
        jpql.append(" s.dateTime,");
        jpql.append(" p.id,");
        jpql.append(" p.name,");
        jpql.append(" p.birthdate,");
        jpql.append(" sr.uid,");
        jpql.append(" sr.description,");
        jpql.append(" sr.modality,");
        jpql.append(" sr.srcAETitle,");
        jpql.append(" i.sopIuid,");
        jpql.append(" i.sopCuid,");
        jpql.append(" f.filePath,");
        jpql.append(" f.fileTsUid,");
        jpql.append(" fs.dirPath,");
        jpql.append(studyNotesDao.isSupported() ? " case when n.pk is null then 0 else 1 end," : " 2,");
        jpql.append(" cast((case when trim(sr.seriesNo) = '*' then '-1' else sr.seriesNo end) as integer),");
        jpql.append(" cast((case when trim(i.instNo) = '*' then '-1' else i.instNo end) as integer),");
        jpql.append(" i.dateTime,");
        jpql.append(" i.pk");

        // Series number first, then instance number; among ties, the newer instance and then the
        // higher key comes first.
        jpql.append(" order by seriesNo, instanceNo, i.dateTime desc, i.pk desc");

        return jpql.toString();
    }

	@Override
	public int getMetadataColumnCount() {
		// Matches the 19 select items of getMetadataJpql; change both together.
		return 19;
	}

	/**
	 * Rows are grouped on the study fields plus the series source AE title, so a study whose
	 * series came from two AE titles yields two rows.
	 */
	@Override
	protected String getStudiesSearchJpql(String whereClause) {
		StringBuilder jpql = new StringBuilder();

		jpql.append("select");
		jpql.append(" s.pk,");
		jpql.append(" s.uid,");
		jpql.append(" s.id,");
		jpql.append(" p.id,");
		jpql.append(" p.name,");
		jpql.append(" p.birthdate,");
		jpql.append(" s.modalities,");
		jpql.append(" s.description,");
		jpql.append(" s.dateTime,");
		jpql.append(" s.accessionNumber,");
		jpql.append(" s.referingPhysician,");
		jpql.append(" sr.srcAETitle,");
		jpql.append(studyNotesDao.isSupported() ? " case when n.pk is null then 0 else 1 end," : " 2,");
		jpql.append(" p.sex,");
		jpql.append(" s.createdTime");

		jpql.append(" from Study s");
		jpql.append(" join s.patient p");
		jpql.append(" join s.series sr");
		if (studyNotesDao.isSupported())
			jpql.append(" left join s.notes n");

		// No space is added after "where", so whereClause must start with one, as
		// getStudySearchWhereClause's result does.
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
		jpql.append(" s.dateTime,");
		jpql.append(" s.accessionNumber,");
		jpql.append(" s.referingPhysician,");
		jpql.append(" sr.srcAETitle,");
		jpql.append(studyNotesDao.isSupported() ? " case when n.pk is null then 0 else 1 end," : " 2,");
		jpql.append(" p.sex,");
		jpql.append(" s.createdTime");

		// Newest study date first.
		jpql.append(" order by s.dateTime desc");

		return jpql.toString();
	}

	@Override
	public int getStudiesSearchColumnCount() {
		// Matches the 15 select items of getStudiesSearchJpql.
		return 15;
	}

	@Override
	protected String getStudySearchWhereClause(StudySearchForm searchForm) {
		// The presentation-state filter is always present, so a null form still returns a valid
		// clause.
		String result = " (sr.modality is null or (sr.modality not in ('PR', 'KO'))) and (sr.description is null or lower(sr.description) != 'presentation state')";

		if (searchForm == null)
			return result;

		// An empty string counts as unset. A patient ID is matched exactly or as a substring; the
		// other text fields below always use substring matching, all case-insensitive.
		if (searchForm.getPatientId() != null && !searchForm.getPatientId().isEmpty()) {
			if (searchForm.isExactPatientId()) {
				result += " and lower(p.id) = lower('" + escapeLiteral(searchForm.getPatientId()) + "')";
			} else {
				result += " and lower(p.id) like lower('%" + escapeLiteral(searchForm.getPatientId()) + "%')";	
			}
		}

		if (searchForm.getPatientName() != null && !searchForm.getPatientName().isEmpty()) {
			// Example: the name a'b becomes " and lower(p.name) like lower('%a''b%')".
			result += " and lower(p.name) like lower('%" + escapeLiteral(searchForm.getPatientName()) + "%')";
		}

		if (searchForm.getStudyId() != null && !searchForm.getStudyId().isEmpty()) {
			result += " and lower(s.id) like lower('%" + escapeLiteral(searchForm.getStudyId()) + "%')";
		}

		if (searchForm.getAccessionNo() != null && !searchForm.getAccessionNo().isEmpty()) {
			result += " and lower(s.accessionNumber) like lower('%" + escapeLiteral(searchForm.getAccessionNo()) + "%')";	
		}

		if (searchForm.getStudyDescription() != null && !searchForm.getStudyDescription().isEmpty()) {
			result += " and lower(s.description) like lower('%" + escapeLiteral(searchForm.getStudyDescription()) + "%')";
		}

		// The placeholders are added under the same null checks that setStudySearchQueryParameters
		// uses to bind them; if either side changes alone, the query fails on an unbound or
		// unknown parameter.
		if (searchForm.getStudyDateTo() != null)
			result += " and s.dateTime < :dateTo";

		if (searchForm.getStudyDateFrom() != null)
			result += " and s.dateTime >= :dateFrom";

		// Each modality is escaped and then joined; the list [CT, MR] gives " and sr.modality in
		// ('CT', 'MR')". Only matching series join, so the AE title column comes from those
		// series.
		if (searchForm.getModalities() != null && !searchForm.getModalities().isEmpty())
			result += " and sr.modality in ('" + searchForm.getModalities().stream()
					.map(StudyDaoJpa::escapeLiteral)
					.collect(Collectors.joining("', '")) + "')";

		return result;
	}

	// Doubles single quotes so the value stays inside its JPQL string literal.
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	protected void setStudySearchQueryParameters(StudySearchForm searchForm, Query query) {
		// Expects a non-null form. Both dates are read as epoch milliseconds. The dateTo bound
		// goes through LocalDateTime in the default time zone, so adding a day keeps local
		// midnight even across a daylight-saving change.
		if (searchForm.getStudyDateFrom() != null)
			query.setParameter("dateFrom", new java.util.Date(searchForm.getStudyDateFrom()));

		// dateTo is the start of the last day searched, so the bound is the start of the next day.
		if (searchForm.getStudyDateTo() != null)
			query.setParameter("dateTo", java.sql.Timestamp.valueOf(
					new java.sql.Timestamp(searchForm.getStudyDateTo()).toLocalDateTime().plusDays(1)));
	}
}
