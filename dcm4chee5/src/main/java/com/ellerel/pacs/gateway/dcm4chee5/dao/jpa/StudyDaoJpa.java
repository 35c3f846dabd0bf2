/*
 * Supplies the dcm4chee5 JPQL and parameter binding for the study DAO base class. It covers a
 * count of studies since a date, a per-instance metadata query for one study, and a study search.
 * The search text comes from getStudySearchWhereClause wrapped by getStudiesSearchJpql, and
 * setStudySearchQueryParameters must then bind exactly the parameter names that the where clause
 * used. The notes join and flag column appear only when studyNotesDao.isSupported() is true, which
 * is checked each time a query is built.
 */
package com.ellerel.pacs.gateway.dcm4chee5.dao.jpa;

import com.ellerel.pacs.gateway.dcm4chee.dao.StudyNotesDao;
import com.ellerel.pacs.gateway.dcm4chee.dao.jpa.StudyDaoBaseJpa;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;
import com.ellerel.pacs.gateway.sdk.utils.Constants;

import java.time.LocalDate;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

public class StudyDaoJpa extends StudyDaoBaseJpa {

    public StudyDaoJpa(EntityManagerFactory emf, StudyNotesDao studyNotesDao) {
        super(emf, studyNotesDao);
    }

    @Override
    protected String getStudyCountsByIntervalJpql(String dateParamName) {
        // Counts studies from the given date onward. The bound value is the formatted string from
        // getStudyCountsDateParameter, not a LocalDate.
        return "select count(*) from Study where date >= :" + dateParamName;
    }

    @Override
    protected String getStudyCountsDateParameter(LocalDate date) {
        return date.format(Constants.PACS_DB_DATE_FORMATTER);
    }

    /**
     * Returns one row per instance of the study. If the study has several notes, the notes left
     * join repeats each instance row with the same flag value 1, and the group by merges those
     * copies back into one row.
     */
    @Override
    protected String getMetadataJpql(String paramName, boolean disableModalitiesFilter) {
        StringBuilder jpql = new StringBuilder();

        jpql.append("select");
        jpql.append(" s.uid,");
        jpql.append(" s.date,");
        jpql.append(" s.time,");
        jpql.append(" pid.id,");
        jpql.append(" pn.givenName,");
        jpql.append(" pn.familyName,");
        jpql.append(" p.birthdate,");
        jpql.append(" se.uid,");
        jpql.append(" se.modality,");
        jpql.append(" se.description,");
        jpql.append(" se.srcAETitle,");
        jpql.append(" i.sopIuid,");
        jpql.append(" i.sopCuid,");
        jpql.append(" loc.filePath,");
        jpql.append(" loc.fileTsUid,");
        jpql.append(" loc.storageId,");
        // The notes flag is 0 when the study has no note and 1 when it has at least one. When
        // notes aren't supported it is the constant 2, and no notes join is added.
        jpql.append(studyNotesDao.isSupported() ? " case when n.pk is null then 0 else 1 end," : " 2,");
        jpql.append(" (case when se.seriesNo is null then -1 else se.seriesNo end) as seriesNo,");
        jpql.append(" (case when i.instNo is null then -1 else i.instNo end) as instanceNo,");
        jpql.append(" i.date,");
        jpql.append(" i.time,");
        jpql.append(" i.pk");
        jpql.append(" from Study s");
        jpql.append(" join s.patient p");
        jpql.append(" left join p.personName pn");
        jpql.append(" left join p.patientId pid");
        jpql.append(" join s.series se");
        jpql.append(" join se.instance i");
        jpql.append(" left join i.location loc");
        if (studyNotesDao.isSupported()) {
            jpql.append(" left join s.notes n");
        }
        jpql.append(" where s.uid = :" + paramName);

        // Unless the filter is disabled, series with modality KO or PR, and series described as
        // presentation state in any letter case, are dropped. A null modality or a null
        // description still passes.
        if (!disableModalitiesFilter) {
            jpql.append(" and (se.modality is null or se.modality not in ('KO', 'PR'))");
            jpql.append(" and (se.description is null or lower(se.description) != 'presentation state')");
        }

        // Lists the same expressions as the select, in the same order, so each distinct row is
        // kept once. Any change to the select needs the same change here.
        jpql.append(" group by");
        jpql.append(" s.uid,");
        jpql.append(" s.date,");
        jpql.append(" s.time,");
        jpql.append(" pid.id,");
        jpql.append(" pn.givenName,");
        jpql.append(" pn.familyName,");
        jpql.append(" p.birthdate,");
        jpql.append(" se.uid,");
        jpql.append(" se.modality,");
        jpql.append(" se.description,");
        jpql.append(" se.srcAETitle,");
        jpql.append(" i.sopIuid,");
        jpql.append(" i.sopCuid,");
        jpql.append(" loc.filePath,");
        jpql.append(" loc.fileTsUid,");
        jpql.append(" loc.storageId,");
        jpql.append(studyNotesDao.isSupported() ? " case when n.pk is null then 0 else 1 end," : " 2,");
        jpql.append(" (case when se.seriesNo is null then -1 else se.seriesNo end),");
        jpql.append(" (case when i.instNo is null then -1 else i.instNo end),");
        jpql.append(" i.date,");
        jpql.append(" i.time,");
        jpql.append(" i.pk");
        // Rows are ordered by series number, then instance number, with -1 first where a number is
        // missing, then newest instance first.
        jpql.append(" order by seriesNo, instanceNo, i.date desc, i.time desc, i.pk desc");

        return jpql.toString();
    }

    @Override
    public int getMetadataColumnCount() {
        // Must equal the 22 expressions selected in getMetadataJpql.
        return 22;
    }

    @Override
    protected String getStudiesSearchJpql(String whereClause) {
        // Produces one row per study. The inner join to series yields a row per matching series,
        // and the group by folds them together, so a study with three remaining series still gives
        // one row. Because the filtered join is inner, a study whose series are all KO or PR gives
        // no row at all.
        StringBuilder jpql = new StringBuilder();

        jpql.append("select");
        jpql.append(" s.pk,");
        jpql.append(" s.uid,");
        jpql.append(" s.id,");
        jpql.append(" pid.id,");
        jpql.append(" pn.givenName,");
        jpql.append(" pn.familyName,");
        jpql.append(" p.birthdate,");
        // Empty-string constants fill column positions that this query leaves blank, keeping the
        // 18-column layout.
        jpql.append(" '',");
        jpql.append(" s.description,");
        jpql.append(" s.date,");
        jpql.append(" s.time,");
        jpql.append(" s.accessionNumber,");
        jpql.append(" rf.givenName,");
        jpql.append(" rf.familyName,");
        jpql.append(" '',");
        jpql.append(studyNotesDao.isSupported() ? " case when n.pk is null then 0 else 1 end," : " 2,");
        jpql.append(" p.sex,");
        jpql.append(" s.createdTime");
        jpql.append(" from Study s");
        jpql.append(" join s.patient p");
        jpql.append(" left join p.personName pn");
        jpql.append(" left join p.patientId pid");
        jpql.append(" left join s.refPhysName rf");
        jpql.append(" join s.series se");
        if (studyNotesDao.isSupported()) {
            jpql.append(" left join s.notes n");
        }
        // No space is added after "where", so the clause itself must begin with one, as the clause
        // from getStudySearchWhereClause does.
        jpql.append(" where" + whereClause);
        jpql.append(" group by");
        jpql.append(" s.pk,");
        jpql.append(" s.uid,");
        jpql.append(" s.id,");
        jpql.append(" pid.id,");
        jpql.append(" pn.givenName,");
        jpql.append(" pn.familyName,");
        jpql.append(" p.birthdate,");
        jpql.append(" '',");
        jpql.append(" s.description,");
        jpql.append(" s.date,");
        jpql.append(" s.time,");
        jpql.append(" s.accessionNumber,");
        jpql.append(" rf.givenName,");
        jpql.append(" rf.familyName,");
        jpql.append(" '',");
        jpql.append(studyNotesDao.isSupported() ? " case when n.pk is null then 0 else 1 end," : " 2,");
        jpql.append(" p.sex,");
        jpql.append(" s.createdTime");
        jpql.append(" order by s.date desc, s.time desc");

        return jpql.toString();
    }

    @Override
    protected String getStudySearchWhereClause(StudySearchForm searchForm) {
        // Always starts with the presentation-state filter, so each later condition can begin with
        // " and".
        String result = " (se.modality is null or (se.modality not in ('PR', 'KO')))"
                + " and (se.description is null or lower(se.description) != 'presentation state')";

        // With no form, only that filter applies; setStudySearchQueryParameters also returns early
        // in that case, so no parameter is left unbound.
        if (searchForm == null) {
            return result;
        }

        if (searchForm.getPatientId() != null && !searchForm.getPatientId().isEmpty()) {
            // Exact mode compares the whole ID; otherwise a substring match is used. Both sides
            // are lower-cased, so "ab1" matches "AB1" in either mode.
            result += (searchForm.isExactPatientId()
                    ? " and lower(pid.id) = lower(:patientId)"
                    : " and lower(pid.id) like lower(:patientId)");
        }
        if (searchForm.getPatientName() != null && !searchForm.getPatientName().isEmpty()) {
            // One name term is matched against both family and given name. For example, "smi" is
            // bound as "%smi%" and matches the family name "Smith".
            result += " and (lower(pn.familyName) like lower(:patientName)"
                    + " or lower(pn.givenName) like lower(:patientName))";
        }
        if (searchForm.getAccessionNo() != null && !searchForm.getAccessionNo().isEmpty()) {
            result += " and lower(s.accessionNumber) like lower(:accessionNo)";
        }
        if (searchForm.getStudyDescription() != null && !searchForm.getStudyDescription().isEmpty()) {
            result += " and lower(s.description) like lower(:studyDescription)";
        }
        if (searchForm.getStudyDateTo() != null) {
            result += " and s.date <= :studyDateTo";
        }
        if (searchForm.getStudyDateFrom() != null) {
            result += " and s.date >= :studyDateFrom";
        }
        // An empty modality list adds no condition, so every modality passes except the KO and PR
        // series already filtered.
        if (searchForm.getModalities() != null && !searchForm.getModalities().isEmpty()) {
            result += " and se.modality in (:modalities)";
        }
        if (searchForm.getStudyId() != null && !searchForm.getStudyId().isEmpty()) {
            result += " and lower(s.id) like lower(:studyId)";
        }

        return result;
    }

    // Binds the values for the named parameters used in getStudySearchWhereClause
    @Override
    protected void setStudySearchQueryParameters(StudySearchForm searchForm, Query query) {
        if (searchForm == null) {
            return;
        }

        if (searchForm.getPatientId() != null && !searchForm.getPatientId().isEmpty()) {
            // Each test here mirrors the one in getStudySearchWhereClause. Binding a name without
            // its clause, or adding a clause without binding its name, breaks the query. Non-exact
            // IDs are wrapped in % on both sides, and exact ones are bound as typed.
            query.setParameter("patientId", searchForm.isExactPatientId()
                    ? searchForm.getPatientId()
                    : "%" + searchForm.getPatientId() + "%");
        }
        if (searchForm.getPatientName() != null && !searchForm.getPatientName().isEmpty()) {
            query.setParameter("patientName", "%" + searchForm.getPatientName() + "%");
        }
        if (searchForm.getAccessionNo() != null && !searchForm.getAccessionNo().isEmpty()) {
            query.setParameter("accessionNo", "%" + searchForm.getAccessionNo() + "%");
        }
        if (searchForm.getStudyDescription() != null && !searchForm.getStudyDescription().isEmpty()) {
            query.setParameter("studyDescription", "%" + searchForm.getStudyDescription() + "%");
        }
        if (searchForm.getStudyDateTo() != null) {
            // Dates are bound as text formatted by PACS_DB_DATE_FORMAT, in the same way that
            // getStudyCountsDateParameter turns its date into text.
            query.setParameter("studyDateTo", Constants.PACS_DB_DATE_FORMAT.format(searchForm.getStudyDateTo()));
        }
        if (searchForm.getStudyDateFrom() != null) {
            query.setParameter("studyDateFrom", Constants.PACS_DB_DATE_FORMAT.format(searchForm.getStudyDateFrom()));
        }
        if (searchForm.getModalities() != null && !searchForm.getModalities().isEmpty()) {
            query.setParameter("modalities", searchForm.getModalities());
        }
        if (searchForm.getStudyId() != null && !searchForm.getStudyId().isEmpty()) {
            query.setParameter("studyId", "%" + searchForm.getStudyId() + "%");
        }
    }

    @Override
    public int getStudiesSearchColumnCount() {
        // Must equal the 18 expressions selected in getStudiesSearchJpql.
        return 18;
    }

}
