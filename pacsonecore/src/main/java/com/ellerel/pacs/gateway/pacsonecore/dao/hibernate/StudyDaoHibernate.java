/*
 * Runs HQL queries over studies, their patient, series, instances and notes through the
 * EntityManager that the ConnectionManager supplies on each call. Both study searches build their
 * conditions with the shared where-clause builder, which always starts with the excluded
 * modalities and the excluded series description. The metadata lookup uses the same exclusion
 * values, but as parameters of two Hibernate session filters that it enables only for that query.
 * The count and reviewed-flag methods run fixed queries, and every query method rethrows a query
 * failure wrapped in a RuntimeException.
 */
package com.ellerel.pacs.gateway.pacsonecore.dao.hibernate;

import com.ellerel.pacs.gateway.pacsonecore.dao.StudyDao;
import com.ellerel.pacs.gateway.pacsonecore.utils.ConnectionManager;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;
import com.ellerel.pacs.gateway.sdk.utils.Constants;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityTransaction;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudyDaoHibernate implements StudyDao {
	private static final Logger LOG = LoggerFactory.getLogger(StudyDaoHibernate.class);

	/**
	 * Series modalities that are left out, inlined as literals in the search where clause and
	 * bound as a list parameter of a session filter in getStudyMetadata.
	 */
	private final List<String> modalitiesToExclude = Arrays.asList("PR", "KO");
	/**
	 * Kept in lower case because it is compared with lower(sr.description), so any casing of this
	 * description is excluded.
	 */
	private final String seriesDescriptionToExclude = "presentation state";

	/**
	 * Every query gets the EntityManager from here at the time it runs, so all methods share
	 * whatever persistence context it holds.
	 */
	private ConnectionManager connection;

	public StudyDaoHibernate(ConnectionManager connection) {
		this.connection = connection;
	}

	/**
	 * Returns one row per study and modality; a row count of 0 or less returns every matching row,
	 * otherwise at most rowCount + 1 rows.
	 */
	@Override
	public List<Object[]> search(StudySearchForm searchForm) {
		Integer rowCount = 0;
		if (searchForm != null) {
			rowCount = searchForm.getRowCount();
		}
		// Keeps only the lowest-numbered series of each study, or series rows with a null number,
		// so that without a modality filter a study mostly yields a single row.
		String subQuery = "(sr.seriesNo is null or sr.seriesNo in (select min(sr1.seriesNo) from Series sr1 where sr1.studyUid=s.uid)) ";
		StringBuilder hql = new StringBuilder();
		hql.append("select s.id, s.patientId, p.lastname, p.firstname, p.birthdate, p.sex, ");
		hql.append("sr.modality, ");
		hql.append("s.description, s.date, s.time, s.uid, s.reviewed, ");
		hql.append("s.accessionNumber, s.referingPhysician, s.readingPhysician, ");
		hql.append("s.sourceae, s.received, case when n.uid is null then 0 else 1 end ");
		hql.append("from Study s left join s.notes n left join s.patient p left join s.series sr ");
		if (searchForm != null) {
			// The clause is never empty, because it always begins with the two exclusion
			// conditions, so the "and" appended next always follows a condition.
			hql.append("where " + getStudySearchWhereClause(searchForm));
			// With a modality filter the subquery is left out, and each matching modality of a
			// study gives its own row.
			if (searchForm.getModalities() == null || searchForm.getModalities().isEmpty()) {
				hql.append("and " + subQuery);
			}
		} else {
			hql.append("where " + subQuery);
		}
		// Grouping by the selected columns, including sr.modality and the note flag, merges rows
		// repeated by several series or notes of the same modality into one.
		hql.append("group by s.id, p.id, p.lastname, p.firstname, p.birthdate, p.sex, ");
		hql.append("s.description, s.date, s.time, s.uid, s.reviewed, ");
		hql.append("s.accessionNumber, s.referingPhysician, s.readingPhysician, s.sourceae, s.received, ");
		hql.append("case when n.uid is null then 0 else 1 end, sr.modality ");
		// Newest studies come first, and the row limit below keeps these.
		hql.append("order by s.date desc, s.time desc");

		try {
			if (rowCount > 0)
				return connection.getEntityManager().createQuery(hql.toString()).setMaxResults(rowCount + 1)
						.getResultList();
			else
				return connection.getEntityManager().createQuery(hql.toString())
						.getResultList();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public List<Object[]> searchWithModalities(StudySearchForm searchForm) {
		Integer rowCount = 0;
		if (searchForm != null) {
			rowCount = searchForm.getRowCount();
		}
		String criteria = "";
		if (searchForm != null) {
			criteria = getStudySearchWhereClause(searchForm);
		}

		StringBuilder hql = new StringBuilder();
		// The main query returns one row per modality of a study, so a study limit has to become a
		// row limit. For example, studies with 2, 1 and 3 modalities give a total of 6, and up to
		// 7 rows are fetched. The studies are counted in the main query's order, and a study
		// without a modality has one row (null) there, so it counts as one.
		if (rowCount != 0) {
			// Count distinct ignores nulls, so a null modality is mapped to '' to be counted.
			hql.append("select count(distinct case when sr.modality is null then '' else sr.modality end) ");
			hql.append("from Study s left join s.notes n left join s.patient p ");
			hql.append("left join s.series sr ");
			if (!criteria.isEmpty()) {
				hql.append("where " + criteria);
			}
			hql.append("group by s.uid, s.date, s.time order by s.date desc, s.time desc");
			Integer total;
			try {
				// Each result is one study's modality count, and setMaxResults keeps the first
				// rowCount studies, so their sum is the row limit used for the main query.
				List<Long> results = connection.getEntityManager().createQuery(hql.toString()).setMaxResults(rowCount).getResultList();
				total = 0;
				if (results != null) {
					for (Long i : results) {
						total += i.intValue();
					}
				}
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
			// A total of 0 (no study matched) leaves the main query without a row limit.
			rowCount = total;
			// Reset so the main query is not appended to the count query.
			hql = new StringBuilder();
		}
		hql.append("select s.id, s.patientId, p.lastname, p.firstname, p.birthdate, p.sex, ");
		hql.append("sr.modality, ");
		hql.append("s.description, s.date, s.time, s.uid, s.reviewed, ");
		hql.append("s.accessionNumber, s.referingPhysician, s.readingPhysician, ");
		hql.append("s.sourceae, s.received, case when n.uid is null then 0 else 1 end ");
		hql.append("from Study s left join s.notes n left join s.patient p ");
		hql.append("left join s.series sr ");
		// The criteria are empty only when the form is null, and then neither the exclusions nor
		// any filter apply.
		if (!criteria.isEmpty()) {
			hql.append("where " + criteria);
		}
		hql.append("group by s.id, p.id, p.lastname, p.firstname, p.birthdate, p.sex, ");
		hql.append("s.description, s.date, s.time, s.uid, s.reviewed, ");
		hql.append("s.accessionNumber, s.referingPhysician, s.readingPhysician, s.sourceae, s.received, ");
		hql.append("case when n.uid is null then 0 else 1 end, sr.modality ");
		hql.append("order by s.date desc, s.time desc");

		try {
			if (rowCount > 0)
				return connection.getEntityManager().createQuery(hql.toString())
						.setMaxResults(rowCount + 1).getResultList();
			else 
				return connection.getEntityManager().createQuery(hql.toString()).getResultList();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	// Doubles single quotes so a value cannot leave its HQL string literal
	private static String escapeLiteral(String value) {
		// For example, it's becomes it''s, which the query reads back as one quote.
		return value.replace("'", "''");
	}

	/**
	 * Collects one condition per filled form field and joins them with "and". Text fields are
	 * matched case-insensitively as substrings with % on both sides, while modalities are matched
	 * exactly. Dates are compared with the stored value as strings formatted by
	 * PACS_DB_DATE_FORMAT.
	 */
	private String getStudySearchWhereClause(StudySearchForm searchForm) {
		List<String> result = new ArrayList<>();
		if (modalitiesToExclude.size() > 0) {
			// Built from the list, this gives " (sr.modality is null or (sr.modality not in ('PR',
			// 'KO'))) "; the null case keeps studies that have no series.
			result.add(" (sr.modality is null or (sr.modality not in ('" + String.join("', '", modalitiesToExclude) + "'))) ");
		}
		if (!seriesDescriptionToExclude.isEmpty()) {
			result.add(" (sr.description is null or lower(sr.description) != '" + seriesDescriptionToExclude
					+ "') ");
		}
		if (searchForm.getPatientId() != null && !searchForm.getPatientId().isEmpty()) {
			// The exact flag chooses equality over a substring match; both compare p.id, not
			// s.patientId, ignoring case.
			result.add(searchForm.isExactPatientId()
					? " lower(p.id) = lower('" + escapeLiteral(searchForm.getPatientId()) + "') "
					: " lower(p.id) like lower('%" + escapeLiteral(searchForm.getPatientId()) + "%') ");
		}
		if (searchForm.getPatientName() != null && !searchForm.getPatientName().isEmpty()) {
			// The name is matched against "lastname firstname" joined by one space, so search text
			// with a space can span both parts in that order.
			result.add(" lower(CONCAT(p.lastname, ' ', p.firstname)) like lower('%"
					+ escapeLiteral(searchForm.getPatientName()) + "%') ");
		}
		if (searchForm.getAccessionNo() != null && !searchForm.getAccessionNo().isEmpty()) {
			result.add(" lower(s.accessionNumber) like lower('%" + escapeLiteral(searchForm.getAccessionNo()) + "%') ");
		}
		if (searchForm.getStudyDescription() != null && !searchForm.getStudyDescription().isEmpty()) {
			result.add(" lower(s.description) like lower('%" + escapeLiteral(searchForm.getStudyDescription()) + "%') ");
		}
		// Both date bounds are inclusive.
		if (searchForm.getStudyDateTo() != null) {
			result.add(" s.date <= '" + Constants.PACS_DB_DATE_FORMAT.format(searchForm.getStudyDateTo())
					+ "' ");
		}
		if (searchForm.getStudyDateFrom() != null) {
			result.add(" s.date >= '" + Constants.PACS_DB_DATE_FORMAT.format(searchForm.getStudyDateFrom())
					+ "' ");
		}
		if (searchForm.getModalities() != null && !searchForm.getModalities().isEmpty()) {
			List<String> modalities = new ArrayList<>();
			// Each modality is turned into text with String.valueOf and escaped before being
			// inlined.
			for (CharSequence modality : searchForm.getModalities()) {
				modalities.add(escapeLiteral(String.valueOf(modality)));
			}
			result.add(" sr.modality in ('" + String.join("', '", modalities) + "') ");
		}
		if (searchForm.getStudyId() != null && !searchForm.getStudyId().isEmpty()) {
			result.add(" lower(s.id) like lower('%" + escapeLiteral(searchForm.getStudyId()) + "%') ");
		}
		if (searchForm.getReferringPhysicianName() != null
				&& !searchForm.getReferringPhysicianName().isEmpty()) {
			result.add(" lower(s.referingPhysician) like lower('%"
					+ escapeLiteral(searchForm.getReferringPhysicianName()) + "%') ");
		}
		if (searchForm.getReadingPhysicianName() != null
				&& !searchForm.getReadingPhysicianName().isEmpty()) {
			result.add(" lower(s.readingPhysician) like lower('%"
					+ escapeLiteral(searchForm.getReadingPhysicianName()) + "%') ");
		}
		// No spaces surround "and", which works only because every condition starts and ends with
		// a space: " a " and " b " give " a and b ".
		return String.join("and", result);
	}

	/**
	 * Returns one row per instance with its study, patient, series and note flag. The type picks
	 * which uid column is matched, and unless disableModalitiesFilter is true the two exclusion
	 * filters apply.
	 */
	@Override
	public List<Object[]> getStudyMetadata(String uid, boolean disableModalitiesFilter, int type) {
		long start = 0;
		// The start time is only taken when info logging is on, and the duration is only logged
		// then.
		if (LOG.isInfoEnabled()) {
			start = System.currentTimeMillis();
		}
		StringBuilder hql = new StringBuilder();
		hql.append("select s.uid, s.date, s.time, s.sourceae, ");
		hql.append("p.id, p.lastname, p.firstname, ");
		hql.append("sr.uid, sr.description, sr.modality, ");
		hql.append("i.sopIuid, i.sopCuid, i.path, i.bitsStored, i.numFrames, i.fileTsUid,");
		hql.append("case when n.uid is null then 0 else 1 end, ");
		hql.append("cast(sr.seriesNo as integer), ");
		hql.append("cast(i.instNo as integer), ");
		hql.append("i.date, i.time, s.reviewed ");
		hql.append("from Study s left join s.patient p left join s.series sr left join sr.instance i ");
		hql.append("left join s.notes n ");
		// The uid text may hold several values separated by ';' or ','.
		List<String> uids = getListOfUids(uid);
		String uidPart = uidPartByType(type, uids.size());
		hql.append("where " + uidPart + " ");
		hql.append("group by s.uid, s.date, s.time, p.id, p.lastname, p.firstname, p.birthdate, ");
		hql.append("sr.uid, sr.description, sr.modality, ");
		hql.append("i.sopIuid, i.sopCuid, i.path, i.bitsStored, i.numFrames, i.fileTsUid, ");
		hql.append("case when n.uid is null then 0 else 1 end, ");
		hql.append("cast(sr.seriesNo as integer), ");
		hql.append("cast(i.instNo as integer), ");
		hql.append("i.date, i.time, s.reviewed ");
		// Sorted by series number, then instance number as an integer, then instance date and
		// time; "desc" applies only to the final sopIuid tie-break.
		hql.append("order by sr.seriesNo, cast(i.instNo as integer), i.date, i.time, i.sopIuid desc");
		List<Object[]> result;
		Session hibernateSession = null;
		try {
			// The filters are only enabled for this query and disabled afterwards on the same
			// session, also when it fails.
			if (!disableModalitiesFilter) {
				hibernateSession = connection.getEntityManager().unwrap(Session.class);
				hibernateSession.enableFilter("disableModalitiesFilter").setParameterList("modalities",
						modalitiesToExclude);
				hibernateSession.enableFilter("disableSRSeriesFilter").setParameter("seriesDesc",
						seriesDescriptionToExclude);
			}
			// A list is bound only for the "in" form; otherwise the raw uid text is bound as
			// given, so a study uid is compared whole, separators included.
			if (uidPart.endsWith("in (:uid)")) {
				result = connection.getEntityManager().createQuery(hql.toString()).setParameter("uid", uids)
						.getResultList();
			} else {
				result = connection.getEntityManager().createQuery(hql.toString()).setParameter("uid", uid)
						.getResultList();
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		} finally {
			// The session is set only when the filters were enabled, so nothing is disabled
			// otherwise.
			if (hibernateSession != null) {
				hibernateSession.disableFilter("disableModalitiesFilter");
				hibernateSession.disableFilter("disableSRSeriesFilter");
			}
		}
		if (LOG.isInfoEnabled()) {
			LOG.info("Get study metadata duration using hql query: {} ms", (System.currentTimeMillis() - start));
		}
		return result;
	}

	/**
	 * Type 2 matches series uids, type 3 instance uids and any other value study uids. For
	 * example, type 3 with two uids gives "i.sopIuid in (:uid)", while type 1 with two uids still
	 * gives "s.uid = :uid".
	 */
	private String uidPartByType(int type, int numberOfParams) {
		String defaultData = "s.uid";
		String data = "s.uid";
		switch (type) {
		case 2: // series uid
			data = "sr.uid";
			break;
		case 3: // instance uid
			data = "i.sopIuid";
			break;
		default: 
			data = defaultData;
			break;
		}
		if (!data.equals(defaultData) && numberOfParams > 1)
			data += " in (:uid)";
		else 
			data += " = :uid";
		return data;
	}

	private List<String> getListOfUids(String uid) {
		// For example, "a;b,c" gives [a, b, c], and text without a separator gives a
		// single-element list; the list is fixed-size.
		return Arrays.asList(uid.split(";|,"));
	}

	/**
	 * Counts studies dated on or after each cutoff, so studies with later dates fall in every
	 * interval. Keys d1, d3, w1, m1 and y1 cover today, three days, seven days, a month and a
	 * year, both ends included; "any" counts every study.
	 */
	@Override
	public Map<String, Integer> getStudyCounts() {
		long start = 0;
		if (LOG.isInfoEnabled()) {
			start = System.currentTimeMillis();
		}
		Map<String, Integer> result;
		try {
			String hqlAll = "select count(*) from Study";
			String hqlInterval = "select count(*) from Study where date >= :date";

			// Uses the system default time zone. For example, on day 10 d3 uses day 8 as its
			// cutoff, covering days 8, 9 and 10.
			LocalDate now = LocalDate.now();
			int d1 = ((Long) connection.getEntityManager().createQuery(hqlInterval).
					setParameter("date", now.format(Constants.PACS_DB_DATE_FORMATTER)).getSingleResult()).intValue();
			// Each interval runs as its own query, and each count is narrowed from Long to int.
			int d3 = ((Long) connection.getEntityManager().createQuery(hqlInterval).
					setParameter("date", now.minusDays(2).format(Constants.PACS_DB_DATE_FORMATTER)).getSingleResult()).intValue();
			int w1 = ((Long) connection.getEntityManager().createQuery(hqlInterval).
					setParameter("date", now.minusDays(6).format(Constants.PACS_DB_DATE_FORMATTER)).getSingleResult()).intValue();
			int m1 = ((Long) connection.getEntityManager().createQuery(hqlInterval).
					setParameter("date", now.minusMonths(1).format(Constants.PACS_DB_DATE_FORMATTER)).getSingleResult()).intValue();
			int y1 = ((Long) connection.getEntityManager().createQuery(hqlInterval).
					setParameter("date", now.minusYears(1).format(Constants.PACS_DB_DATE_FORMATTER)).getSingleResult()).intValue();
			int any = ((Long) connection.getEntityManager().createQuery(hqlAll).getSingleResult()).intValue();

			result = new HashMap<>();
			result.put("d1", d1);
			result.put("d3", d3);
			result.put("w1", w1);
			result.put("m1", m1);
			result.put("y1", y1);
			result.put("any", any);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
		if (LOG.isInfoEnabled()) {
			LOG.info("Get study counts duration using hql query: {} ms", (System.currentTimeMillis() - start));
		}
		return result;
	}

	@Override
	public void setReviewed(String studyUid, String username) {
		// An empty uid or user name leaves the study unchanged without starting a transaction.
		if (studyUid.isEmpty() || username.isEmpty())
			return;
		Integer completed = 0;
		try {
			// Clearing detaches every entity the shared EntityManager holds, so none keeps a
			// reviewed value that the bulk update below changes only in the database.
			connection.getEntityManager().clear();
			EntityTransaction updateTransaction = connection.getEntityManager().getTransaction();
			updateTransaction.begin();
			String hql = "update Study set reviewed=:user where uid=:uid";
			completed = connection.getEntityManager().createQuery(hql).
					setParameter("uid", studyUid).setParameter("user", username).executeUpdate();
			if (LOG.isInfoEnabled()) {
				// The count is the number of updated rows; 0 means no study has that uid, and the
				// transaction is still committed.
				if (completed != 0)
					LOG.info("Study " + studyUid + " marked as reviewed");
				else 
					LOG.info("Failed mark study " + studyUid + " as reviewed");
			}
			updateTransaction.commit();
		} catch (Throwable e) {
			// A failed update or commit leaves no active transaction behind for the next begin.
			EntityTransaction transaction = connection.getEntityManager().getTransaction();
			if (transaction.isActive())
				transaction.rollback();
			throw new RuntimeException(e);
		}
	}
}
