/*
 * Builds and runs the HQL for study search, study metadata and study counts on an injected
 * EntityManager. Search and metadata first ask StudyNotesDao whether the notes entity exists. That
 * answer switches both the notes join and a flag column, which holds 1 or 0 for whether a note
 * exists, or a constant 2 when notes are unsupported. Both also drop PR and KO series and series
 * described as presentation state: search does so whenever a form is given, and metadata does so
 * unless its filter is disabled. Query errors are logged and the method returns null.
 */
package com.ellerel.pacs.gateway.conquest.dao.hibernate;

import com.ellerel.pacs.gateway.conquest.dao.StudyDao;
import com.ellerel.pacs.gateway.conquest.dao.StudyNotesDao;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;
import com.ellerel.pacs.gateway.sdk.utils.Constants;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudyDaoHibernate implements StudyDao {
	/**
	 * Logger for this class and subclasses
	 */
	private static final Logger LOG = LoggerFactory.getLogger(StudyDaoHibernate.class);

	/**
	 * getModalityExclude joins these into the not-in list, giving 'PR', 'KO'.
	 */
	private final List<String> modalitiesToExclude = Arrays.asList("PR", "KO");
	/**
	 * Compared against lower(sr.description), so this value must stay lower case to match.
	 */
	private final String seriesDescriptionToExclude = "presentation state";

	private EntityManager em;

	private StudyNotesDao studyNotesDao;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEntityManager(EntityManager em) {
		this.em = em;
	}

	/**
	 * The notes DAO is created once, but the current EntityManager is passed in on every call. The
	 * notes DAO caches its support answer after the first probe, so a new EntityManager does not
	 * trigger a new probe.
	 */
	public StudyNotesDao getStudyNotesDao() {
		if (this.studyNotesDao == null) {
			this.studyNotesDao = new StudyNotesDaoHibernate();
		}
		this.studyNotesDao.setEntityManager(this.em);

		return this.studyNotesDao;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Object[]> search(StudySearchForm searchForm) {
		List<Object[]> result = null;
		// Zero means no row limit; it stays zero when no form is given.
		Integer rowCount = 0;

		if (searchForm != null) {
			rowCount = searchForm.getRowCount();

		}
		boolean supportNotes = this.getStudyNotesDao().isSupported();

		StringBuilder hql = new StringBuilder();
		hql.append("select s.uid, s.id, p.id, p.name, p.birthdate, p.sex, ");
		hql.append("s.modalities, s.description, s.date, s.time, ");
		// The notes flag sits at index 10 of each row: 1 when a note joins, 0 when none does, or a
		// constant 2 when notes are unsupported.
		hql.append(supportNotes ? "case when n.uid is null then 0 else 1 end, " : "2, ");
		hql.append("s.accessionNumber, s.referingPhysician ");
		// Series are joined only so the where clause can filter on series modality and
		// description. Each study then yields one row per series, and the group by folds these
		// back into one row per study.
		hql.append("from Study s join s.patient p join s.series sr ");
		if (supportNotes) {
			hql.append("left join s.notes n ");
		}
		// Without a form there is no where clause at all, so PR/KO series and presentation-state
		// series are not filtered out either.
		if (searchForm != null) {
			hql.append("where " + this.getStudySearchWhereClause(searchForm));
		}
		// Must list every selected expression, including the same notes case expression, for the
		// grouped select to be valid.
		hql.append("group by s.uid, s.uid, s.id, p.id, p.name, p.birthdate, p.sex, s.modalities, ");
		hql.append("s.description, s.date, s.time, s.accessionNumber, s.referingPhysician, ");
		hql.append(supportNotes ? "case when n.uid is null then 0 else 1 end " : "2 ");
		hql.append("order by s.date desc, s.time desc");

		try {
			Query query = this.em.createQuery(hql.toString());
			if (searchForm != null) {
				// Parameters are bound from the same form that built the where clause, so each
				// named placeholder receives a value.
				this.setStudySearchParameters(query, searchForm);
			}
			if (rowCount > 0) {
				// one extra row lets the caller detect that more results exist
				result = query.setMaxResults(rowCount.intValue() + 1).getResultList();
			} else {
				result = query.getResultList();
			}
		} catch (Throwable e) {
			LOG.error(e.getMessage());
		}

		return result;
	}

	/**
	 * Each field must be tested with exactly the same condition as in getStudySearchWhereClause.
	 * JPA rejects a parameter name that is absent from the query, and a placeholder left unbound
	 * fails at execution.
	 */
	private void setStudySearchParameters(Query query, StudySearchForm searchForm) {
		if (searchForm.getPatientId() != null && !searchForm.getPatientId().isEmpty()) {
			// Exact mode binds the ID as given. Otherwise the ID is wrapped in % wildcards, e.g.
			// 123 becomes %123% and matches A1234 through the case-insensitive like clause.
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
			// Dates are bound as strings formatted with Constants.PACS_DB_DATE_FORMAT, and both
			// bounds are inclusive in the where clause.
			query.setParameter("studyDateTo", Constants.PACS_DB_DATE_FORMAT.format(searchForm.getStudyDateTo()));
		}

		if (searchForm.getStudyDateFrom() != null) {
			query.setParameter("studyDateFrom", Constants.PACS_DB_DATE_FORMAT.format(searchForm.getStudyDateFrom()));
		}

		if (searchForm.getModalities() != null && !searchForm.getModalities().isEmpty()) {
			// The whole modalities value fills in (:modalities); a study matches when any of its
			// remaining series has one of these modalities.
			query.setParameter("modalities", searchForm.getModalities());
		}

		if (searchForm.getStudyId() != null && !searchForm.getStudyId().isEmpty()) {
			query.setParameter("studyId", "%" + searchForm.getStudyId() + "%");
		}

		if (searchForm.getReferringPhysicianName() != null && !searchForm.getReferringPhysicianName().isEmpty()) {
			query.setParameter("referringPhysicianName", "%" + searchForm.getReferringPhysicianName() + "%");
		}
	}

	private String getStudySearchWhereClause(StudySearchForm searchForm) {
		// This base condition is always present: a series matches only if its modality is null or
		// not PR/KO and its description is null or not presentation state. Every optional filter
		// below starts with "and", so each one can be appended directly.
		String result = "(sr.modality is null or (sr.modality not in (" + this.getModalityExclude() + "))) and "
				+ "(sr.description is null or lower(sr.description) != '" + this.seriesDescriptionToExclude + "') ";

		if (searchForm.getPatientId() != null && !searchForm.getPatientId().isEmpty()) {
			// Exact mode compares with = instead of like, so no wildcards are involved; both sides
			// are lower-cased in either mode.
			String uidLike = searchForm.isExactPatientId()
					? "and lower(p.id) = lower(:patientId) "
					: "and lower(p.id) like lower(:patientId) ";
			result += uidLike;
		}

		if (searchForm.getPatientName() != null && !searchForm.getPatientName().isEmpty()) {
			result += "and lower(p.name) like lower(:patientName) ";
		}

		if (searchForm.getAccessionNo() != null && !searchForm.getAccessionNo().isEmpty()) {
			result += "and lower(s.accessionNumber) like lower(:accessionNo) ";
		}

		if (searchForm.getStudyDescription() != null && !searchForm.getStudyDescription().isEmpty()) {
			result += "and lower(s.description) like lower(:studyDescription) ";
		}

		if (searchForm.getStudyDateTo() != null) {
			result += "and s.date <= :studyDateTo ";
		}

		if (searchForm.getStudyDateFrom() != null) {
			result += "and s.date >= :studyDateFrom ";
		}

		if (searchForm.getModalities() != null && !searchForm.getModalities().isEmpty()) {
			result += "and sr.modality in (:modalities) ";
		}

		if (searchForm.getStudyId() != null && !searchForm.getStudyId().isEmpty()) {
			result += "and lower(s.id) like lower(:studyId) ";
		}

		if (searchForm.getReferringPhysicianName() != null && !searchForm.getReferringPhysicianName().isEmpty()) {
			result += "and lower(s.referingPhysician) like lower(:referringPhysicianName) ";
		}

		return result;
	}

	/**
	 * Quotes each modality and joins them with a comma and a space: [PR, KO] becomes 'PR', 'KO'.
	 */
	private String getModalityExclude() {
		if (this.modalitiesToExclude.size() > 0) {
			return "'" + String.join("', '", this.modalitiesToExclude) + "'";
		}
		return "";
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Object[]> getStudyMetadata(String uid, boolean disableModalitiesFilter, int type) {
		// Null if the query fails; the duration is logged either way.
		List<Object[]> result = null;

		long start = System.currentTimeMillis();

		boolean supportNotes = this.getStudyNotesDao().isSupported();
		StringBuilder hql = new StringBuilder();
		hql.append("select s.uid, s.date, s.time, ");
		hql.append("p.id, p.name, p.birthdate, ");
		hql.append("sr.uid, sr.description, sr.modality, ");
		// Row layout: study columns at 0-2, patient at 3-5, series at 6-8, instance at 9-14, the
		// notes flag at 15, the series, instance and acquisition numbers at 16-18, and the
		// instance date and time at 19-20.
		hql.append("i.sopIuid, i.sopCuid, i.device, i.path, i.bitsStored, i.numFrames,");
		hql.append(supportNotes ? "case when n.uid is null then 0 else 1 end, " : "2, ");
		// Numbers are cast to integers so ordering is numeric, e.g. series 9 sorts before series
		// 10.
		hql.append("cast(sr.seriesNo as integer) as seriesNo, ");
		hql.append("cast(i.instNo as integer) as instanceNo, ");
		hql.append("cast(i.acqNo as integer) as acqNo, ");
		hql.append("i.date, i.time ");
		hql.append("from Study s join s.patient p join s.series sr join sr.instance i ");
		if (supportNotes) {
			hql.append("left join s.notes n ");
		}
		// The UID string is split on ; or , and the number of pieces decides between = and in
		// (...).
		List<String> uids = this.getListOfUids(uid);
		int count = uids.size();
		String uidPart = this.uidPartByType(type, count);
		hql.append("where " + uidPart + " ");
		// When disableModalitiesFilter is true, PR/KO series and presentation-state series stay in
		// the rows.
		if (!disableModalitiesFilter) {
			hql.append("and (sr.modality is null or sr.modality not in (" + this.getModalityExclude() + ")) ");
			hql.append("and (sr.description is null or lower(sr.description) != 'presentation state') ");
		}
		hql.append("group by s.uid, s.date, s.time, p.id, p.name, p.birthdate, ");
		hql.append("sr.uid, sr.description, sr.modality, ");
		hql.append("i.sopIuid, i.sopCuid, i.device, i.path, i.bitsStored, i.numFrames, ");
		// Asks the notes DAO again; after its first probe it returns the cached answer, so this
		// matches supportNotes above.
		hql.append(this.getStudyNotesDao().isSupported() ? "case when n.uid is null then 0 else 1 end, " : "2, ");
		hql.append("cast(sr.seriesNo as integer), ");
		hql.append("cast(i.instNo as integer), ");
		hql.append("cast(i.acqNo as integer), ");
		hql.append("i.date, i.time ");
		hql.append("order by seriesNo, instanceNo, acqNo, i.date, i.time, i.sopIuid desc");

		try {
			// The split list fills "in (:uid)"; a "= :uid" clause binds the raw string.
			if (!uidPart.endsWith("in (:uid)")) {
				result = this.em.createQuery(hql.toString()).setParameter("uid", uid).getResultList();
			} else {
				result = this.em.createQuery(hql.toString()).setParameter("uid", uids).getResultList();
			}
		} catch (Throwable e) {
			LOG.error(e.getMessage());
		}
		LOG.info("Get study metadata duration using hql query: {} ms", System.currentTimeMillis() - start);
		return result;
	}

	/**
	 * Type 2 selects series UIDs and type 3 selects instance UIDs. Type 1 and any other value
	 * select study UIDs, which always get = :uid. Examples: type 2 with two pieces gives sr.uid in
	 * (:uid); type 2 with one piece gives sr.uid = :uid; type 1 with "a,b" gives s.uid = :uid,
	 * bound to the whole string a,b.
	 */
	private String uidPartByType(int type, int numberOfParams) {
		String defaultData = "s.uid";
		String data = "s.uid";
		switch (type) {
			case 1:
				break;
			case 2:
				data = "sr.uid";
				break;
			case 3:
				data = "i.sopIuid";
				break;
			default:
				data = defaultData;
				break;
		}
		if (!data.equals(defaultData) && numberOfParams > 1) {
			data += " in (:uid)";
		} else {
			data += " = :uid";
		}
		return data;
	}

	private List<String> getListOfUids(String uid) {
		// Splits on either separator: 1.2;1.3,1.4 gives three UIDs, and a string without
		// separators gives a one-element list.
		return Arrays.asList(uid.split(";|,"));
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Integer> getStudyCounts() {
		// Six separate count queries run in order; if any one throws, the map stays null rather
		// than partly filled.
		long start = System.currentTimeMillis();

		Map<String, Integer> result = null;

		try {
			String hqlAll = "select count(*) from Study";
			// The bound is compared with date >=, so each interval includes today and any later
			// dates.
			String hqlInterval = "select count(*) from Study where date >= :date";

			LocalDate now = LocalDate.now();

			// HQL count(*) yields a Long. d1 counts from today and d3 from two days back, which is
			// three calendar days including today. w1 counts from six days back, covering seven
			// days. m1 and y1 count from the same day one month and one year ago. The any query
			// counts every study.
			int d1 = ((Long) this.em.createQuery(hqlInterval)
					.setParameter("date", now.format(Constants.PACS_DB_DATE_FORMATTER))
					.getSingleResult()).intValue();

			int d3 = ((Long) this.em.createQuery(hqlInterval)
					.setParameter("date", now.minusDays(2).format(Constants.PACS_DB_DATE_FORMATTER))
					.getSingleResult()).intValue();

			int w1 = ((Long) this.em.createQuery(hqlInterval)
					.setParameter("date", now.minusDays(6).format(Constants.PACS_DB_DATE_FORMATTER))
					.getSingleResult()).intValue();

			int m1 = ((Long) this.em.createQuery(hqlInterval)
					.setParameter("date", now.minusMonths(1).format(Constants.PACS_DB_DATE_FORMATTER))
					.getSingleResult()).intValue();

			int y1 = ((Long) this.em.createQuery(hqlInterval)
					.setParameter("date", now.minusYears(1).format(Constants.PACS_DB_DATE_FORMATTER))
					.getSingleResult()).intValue();

			int any = ((Long) this.em.createQuery(hqlAll)
					.getSingleResult()).intValue();

			result = new HashMap<>();
			result.put("d1", d1);
			result.put("d3", d3);
			result.put("w1", w1);
			result.put("m1", m1);
			result.put("y1", y1);
			result.put("any", any);
		} catch (Throwable e) {
			LOG.error(e.getMessage());
		}
		LOG.info("Get study counts duration using hql query: {} ms", System.currentTimeMillis() - start);

		return result;
	}

}
