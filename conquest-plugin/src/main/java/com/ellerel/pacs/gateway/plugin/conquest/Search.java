/*
 * Looks up studies by turning a query's tag filters into named Hibernate session filters, then
 * reading StudyEntity rows. StudyBuilder maps each row to a Study with the query's requested
 * fields. checkAndEnableFilters must run before the query is created, since the HQL has no where
 * clause and the enabled filters do all the narrowing. findStudies returns up to 1001 studies,
 * newest date first; findStudy accepts at most one match. An unsupported filter tag raises
 * ConquestPluginFilterException, which findStudies turns into an empty list and findStudy into an
 * empty Optional.
 */
package com.ellerel.pacs.gateway.plugin.conquest;

import com.ellerel.pacs.gateway.plugin.conquest.entities.StudyEntity;
import com.ellerel.pacs.gateway.plugin.conquest.utils.ConquestPluginException;
import com.ellerel.pacs.gateway.plugin.conquest.utils.ConquestPluginFilterException;
import com.ellerel.pacs.gateway.plugin.conquest.utils.HibernateUtil;
import com.ellerel.pacs.gateway.plugin.conquest.utils.StudyBuilder;
import com.ellerel.pacs.gateway.sdk.SearchAPI;
import com.ellerel.pacs.gateway.sdk.model.ExtraParameters;
import com.ellerel.pacs.gateway.sdk.model.Study;
import com.ellerel.pacs.gateway.sdk.model.Tags;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Search implements SearchAPI {

    private static final Logger log = LoggerFactory.getLogger(Search.class);
    /**
     * Connection settings passed to HibernateUtil on each call; id also labels the storage in log
     * messages.
     */
    private String id;
    private String url;
    private String username;
    private String password;

    public Search() {
    }

    public Search(String id, String url, String username, String password) {
        this.id = id;
        this.url = url;
        this.username = username;
        this.password = password;
    }

    @Override
    public Collection<Study> findStudies(final Query query, final ExtraParameters extraParameters) {
        return this.findStudies(query);
    }

    /**
     * Find studies in Conquest database
     *
     * @param query
     * @return Collection of Studies mapped
     */
    @Override
    public Collection<Study> findStudies(final Query query) {
        // Stays empty when a filter tag is unsupported, because that exception is thrown before
        // the query runs.
        final LinkedList<Study> results = new LinkedList<>();
        try (Session session = HibernateUtil.getSessionFactory(id, url, username, password).getCurrentSession()) {
            session.getTransaction().begin();
            // A null filter map fails here with NullPointerException, since there is no null check
            // in this method.
            checkAndEnableFilters(session, query.getFilters());

            // Forward-only scrolling reads rows one at a time, and read-only mode keeps the loaded
            // entities unmodifiable through this session.
            final ScrollableResults resultStudy = session
                    .createQuery("FROM StudyEntity ORDER BY date DESC")
                    .setReadOnly(true).setMaxResults(1001).scroll(ScrollMode.FORWARD_ONLY);
//          Get data for each study
            while (resultStudy.next()) {
                // Each scrolled row is an array holding the single selected entity at index 0.
                final StudyEntity studyEntity = (StudyEntity) resultStudy.get()[0];
                results.add(new StudyBuilder(query.getFields()).getMappedStudy(studyEntity));
            }
            session.getTransaction().commit();
        } catch (ConquestPluginFilterException e) {
            log.warn(e.getMessage());
        }
        return results;
    }

    @Override
    public Optional<Study> findStudy(final Query query) {
        // A null filter map is rejected with ConquestPluginException before any session is opened.
        if (query.getFilters() == null) {
            log.error("No filters received, using storage: {}", id);
            throw new ConquestPluginException("No filters received.");
        }

        try (Session session = HibernateUtil.getSessionFactory(id, url, username, password).getCurrentSession()) {
            session.getTransaction().begin();
            checkAndEnableFilters(session, query.getFilters());
//          Get data for study
            log.debug("Fetching study");
            final ScrollableResults resultStudy = session
                    .createQuery("FROM StudyEntity ")
                    .setReadOnly(true).setMaxResults(2).scroll(ScrollMode.FORWARD_ONLY);
            Study studyObj = null;
            if (resultStudy.next()) {
                studyObj = new StudyBuilder(query.getFields()).getMappedStudyStructure((StudyEntity) resultStudy.get()[0]);
                // This exception is not caught below and propagates to the caller.
                if(resultStudy.next()) {
                    log.error("More than one matching study found using storage {}", id);
                    throw new ConquestPluginException("More than one matching study found.");
                }
                session.getTransaction().commit();
                return Optional.ofNullable(studyObj);
            }
        } catch (final ConquestPluginFilterException e) {
            // An unsupported filter tag yields an empty result without the not-found log.
            return Optional.empty();
        }
        log.error("Study not found using storage {}.", id);
        return Optional.empty();
    }

    @Override
    public Optional<Study> findStudy(final String uid, final Collection<Integer> fields) {
        final Query query = new Query();
        query.addFilter(Tags.STUDY_INSTANCE_UID, uid);

        for (final Integer field : fields) {
            query.addField(field);
        }
        return this.findStudy(query);
    }

    /**
     * Enable necessary filters
     *
     * @param session
     * @param filters
     */
    private void checkAndEnableFilters(Session session, Map<Integer, Object> filters) {
        // Tags print as eight-digit upper-case hex, for example 0x00080020 as '00080020'. The
        // string is built only when debug logging is on.
        if (log.isDebugEnabled()) {
            log.debug("Filters apply in search study: {}", filters.entrySet().stream()
                    .map(entrySet -> String.format("%08X", entrySet.getKey())+ "=" + entrySet.getValue())
                    .collect(Collectors.joining(", ")));
        }
        for (final Map.Entry<Integer, Object> entrySet : filters.entrySet()) {
            Integer tag = entrySet.getKey();
            Object value = entrySet.getValue();
            // The strict tags are read by the accession-number and patient-ID helpers straight
            // from the map, so map order does not matter.
            if (tag == Tags.STRICT_PATIENT_ID || tag == Tags.STRICT_ACCESSION_NUMBER) {
                // Ignored, these only switch the non-strict filters to strict matching
            } else if (tag == Tags.STUDY_INSTANCE_UID) {
                session.enableFilter("studyFilterByUid").setParameter("uid", value);
            } else if (tag == Tags.STUDY_DATE) {
                parseDateAndEnableFilter(session, value);
            } else if (tag == Tags.STUDY_DESCRIPTION) {
                // The value is wrapped in % on both sides, so 'chest' becomes '%chest%'.
                session.enableFilter("studyFilterDescription").setParameter("description", "%" + value + "%");
            } else if (tag == Tags.ACCESSION_NUMBER) {
                parseAccessionNumberAndEnableFilter(session, filters, value);
            } else if (tag == Tags.PATIENT_ID) {
                parsePatientIdAndEnableFilter(session, filters, value);
            } else if (tag == Tags.PATIENT_NAME) {
                // The name is lowercased with the default locale and bound twice: once as typed
                // and once with spaces turned into '^', the DICOM name component separator.
                // Example: 'A B' gives '%a b%' and '%a^b%'.
                final String originName = ((String) value).toLowerCase(Locale.getDefault());
                session.enableFilter("studyPatientNameFilter")
                        .setParameter("patientNameOriginal", "%" + originName + "%")
                        .setParameter("patientName", "%" + originName.replace(" ", "^") + "%");
            } else if (tag == Tags.MODALITY) {
                // The regex matches a single backslash, so 'CT\MR' binds the list [CT, MR].
                session.enableFilter("studyModalityFilter").setParameterList("modalities", ((String) value).split("\\\\"));
            } else {
                // Any other tag aborts setup with ConquestPluginFilterException, which both
                // callers catch.
                log.error("Filtering by {} is not supported.", String.format("%08X", tag));
                throw new ConquestPluginFilterException("Filtering by " + String.format("%08X", tag) + " is not supported.");
            }
        }
    }

    private static void parseAccessionNumberAndEnableFilter(Session session, final Map<Integer, Object> filters,
            Object value) {
        // Strict mode is on when the strict tag maps to a non-null value; then the exact value is
        // bound, otherwise '%value%'.
        if (filters.get(Tags.STRICT_ACCESSION_NUMBER) != null) {
            session.enableFilter("studyStrictFilterAccessionNumber").setParameter("accessionNumber", value);
        } else {
            session.enableFilter("studyFilterAccessionNumber").setParameter("accessionNumber", "%" + value + "%");
        }
    }

    private static void parsePatientIdAndEnableFilter(Session session, final Map<Integer, Object> filters,
            Object value) {
        // Same rule as for accession numbers: a non-null strict patient-ID entry binds the exact
        // value, otherwise '%value%'.
        if (filters.get(Tags.STRICT_PATIENT_ID) != null) {
            session.enableFilter("studyStrictPatientIDFilter").setParameter("patientId", value);
        } else {
            session.enableFilter("studyPatientIDFilter").setParameter("patientId", "%" + value + "%");
        }
    }

    /**
     * The value is "from-to". "A" matches that day alone; "A-" sets only the lower bound, because
     * split drops a trailing empty part. "-B" sets the lower bound to an empty string as well as
     * the upper bound.
     */
    private static void parseDateAndEnableFilter(Session session, Object value) {
        String dateFrom = null;
        String dateTo = null;
        // Example: '20200101-20200131' gives from '20200101' and to '20200131'.
        final String[] dates = value.toString().split("-");
        // A bare '-' splits into an empty array, so neither bound is set and no date filter is
        // enabled. An empty string gives one empty part and sets both bounds to ''.
        if (dates.length > 0) {
            dateFrom = dates[0];
        }
        if (dates.length > 1) {
            dateTo = dates[1];
        } else if (!value.toString().contains("-")) {
            dateTo = dateFrom;
        }
        // Each bound has its own filter, so a one-sided range enables only one of them.
        if (dateFrom != null) {
            session.enableFilter("studyFilterFromDate").setParameter("startDate", dateFrom);
        }
        if (dateTo != null) {
            session.enableFilter("studyFilterToDate").setParameter("endDate", dateTo);
        }
    }
}
