/*
 * Fans each Pacs call out to every configured backend through a parallel stream and merges their
 * answers into one. Searches concatenate all backends' results. Counts are summed field by field.
 * The single-item lookups go through join, which picks the answer of a backend that holds the
 * item. Checked exceptions are wrapped in PacsServiceException so that they can leave stream
 * lambdas. In fetch, search and counts, a RuntimeException from any one backend aborts the whole
 * call.
 */
package com.ellerel.pacs.gateway;

import com.ellerel.pacs.gateway.sdk.Pacs;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadata;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PacsService implements Pacs {

    /**
     * Even on a parallel stream, collect and findFirst keep this collection's encounter order, so
     * merged results and join's choice follow the collection's iteration order.
     */
    private final Collection<Pacs> pacs;

    public PacsService(Collection<Pacs> pacs) {
        this.pacs = pacs;
    }

    @Override
    public void fetchStudy(String studyUid) {
        // The Runnable is run at once inside forEach, so each backend's fetchStudy runs on a
        // worker of the parallel stream. The method returns once every backend has finished or one
        // of them has thrown.
        pacs.parallelStream().forEach(pacs -> new Runnable() {
            @Override
            public void run() {
                pacs.fetchStudy(studyUid);
            }
        }.run());
    }

    @Override
    public Collection<SearchResult> getSearchResults(StudySearchForm searchForm) {
        // Results are appended in backend order without removing duplicates, so a study held by
        // two backends appears twice.
        return pacs.parallelStream().map(pacs -> (Callable<Collection<SearchResult>>) () -> pacs.getSearchResults(searchForm))
                .flatMap(call -> {
                    try {
                        return call.call().stream();
                    } catch (RuntimeException e) {
                        // Unchecked exceptions pass through unchanged; only checked ones are
                        // wrapped.
                        throw e;
                    } catch (Exception e) {
                        throw new PacsServiceException(e);
                    }
                }).collect(Collectors.toList());
    }

    @Override
    public StudyCountResult getStudyCounts() {
        // Zero is the identity, so the reduction may start again from it in each parallel chunk
        // without changing the sum. For example, backends with d1 of 2 and 5 give a d1 of 7.
        return pacs.parallelStream()
                .map(pacs -> (Callable<StudyCountResult>) pacs::getStudyCounts)
                .map(PacsService::callUnchecked)
                .reduce(new StudyCountResult(0, 0, 0, 0, 0, 0),
                        (a, b) -> new StudyCountResult(a.d1 + b.d1, a.d3 + b.d3, a.w1 + b.w1,
                                a.m1 + b.m1, a.y1 + b.y1, a.any + b.any));
    }

    @Override
    public Object getInstanceMetadata(String instancePkUid, Boolean includePatient, Boolean fromCache) {
        // Returns an Optional, not the bare value: the answer of the backend that holds the UID
        // (see join).
        return join(pacs.parallelStream()
                .map(pacs -> (Callable<Object>) () -> pacs.getInstanceMetadata(instancePkUid, includePatient, fromCache)));
    }

    @Override
    public Object getSeriesMetadata(String seriesPkUid, Boolean fromCache) {
        // Like the other single-item lookups, this returns join's Optional. The Optional is empty
        // when every backend answered null without an error.
        return join(pacs.parallelStream()
                .map(pacs -> (Callable<Object>) () -> pacs.getSeriesMetadata(seriesPkUid, fromCache)));
    }

    @Override
    public Object getStudyMetadata(String uid, Boolean disableFilter, Boolean fromCache, int type) {
        return join(pacs.parallelStream()
                .map(pacs -> (Callable<Object>) () -> pacs.getStudyMetadata(uid, disableFilter, fromCache, type)));
    }

    @Override
    public Object getStudyPkUidByFileRefPkInstanceUid(String instanceUidFileRefPK) {
        return join(pacs.parallelStream()
                .map(pacs -> (Callable<Object>) () -> pacs.getStudyPkUidByFileRefPkInstanceUid(instanceUidFileRefPK)));
    }

    @Override
    public Object getFileRefPkInstanceUidByInstanceUid(String instanceUid) {
        return join(pacs.parallelStream()
                .map(pacs -> (Callable<Object>) () -> pacs.getFileRefPkInstanceUidByInstanceUid(instanceUid)));
    }

    @Override
    public Object getInstanceUidByFileRefPkInstanceUid(String fileRefPkInstanceUid) {
        return join(pacs.parallelStream()
                .map(pacs -> (Callable<Object>) () -> pacs.getInstanceUidByFileRefPkInstanceUid(fileRefPkInstanceUid)));
    }

    @Override
    public Object getSeriesPkUidBySeriesUid(String seriesUid) {
        return join(pacs.parallelStream()
                .map(pacs -> (Callable<Object>) () -> pacs.getSeriesPkUidBySeriesUid(seriesUid)));
    }

    @Override
    public Object getSeriesPksUidsByStudyPkUid(String studyPkUid) {
        return join(pacs.parallelStream()
                .map(pacs -> (Callable<Object>) () -> pacs.getSeriesPksUidsByStudyPkUid(studyPkUid)));
    }

    /**
     * Joins the backends' answers to one lookup. A backend answers a UID that it does not hold
     * with an error, null, a map whose values are all null (or an empty map), or metadata without
     * its UID. The answer of the first backend, in configuration order, that holds the UID wins.
     * When none holds it, the first backend's error is thrown, as that backend alone would throw
     * it; without an error, the first non-null answer is given.
     */
    private static Optional<Object> join(Stream<Callable<Object>> calls) {
        // each backend's answer, or the exception that it threw
        List<Object> answers = calls.map(call -> {
            // Each failure is kept as a value so that one failing backend does not stop the
            // others' answers from being collected.
            try {
                return callUnchecked(call);
            } catch (RuntimeException e) {
                return e;
            }
        }).collect(Collectors.toList());
        // Suppose backend A answers {pk: null} and backend B answers {pk: "123"}: B's map is
        // returned, wrapped in an Optional.
        Optional<Object> held = answers.stream().filter(PacsService::holds).findFirst();
        if (held.isPresent()) {
            return held;
        }
        // If A threw and B answered an empty map, then no backend holds the UID, so A's exception
        // is rethrown.
        for (Object answer : answers) {
            if (answer instanceof RuntimeException) {
                throw (RuntimeException) answer;
            }
        }
        // This is reached only when no backend threw and none holds the UID. It then returns, for
        // example, an all-null map or metadata without an id.
        return answers.stream().filter(Objects::nonNull).findFirst();
    }

    /**
     * Judges, from an answer's type, whether the backend that gave it holds the requested item.
     */
    private static boolean holds(Object answer) {
        if (answer instanceof Map) {
            return ((Map<?, ?>) answer).values().stream().anyMatch(Objects::nonNull);
        }
        if (answer instanceof StudyMetadata) {
            return ((StudyMetadata) answer).getUid() != null;
        }
        if (answer instanceof SeriesMetadata) {
            return ((SeriesMetadata) answer).getId() != null;
        }
        if (answer instanceof InstanceMetadata) {
            return ((InstanceMetadata) answer).getId() != null;
        }
        // Any other non-null answer that is not an exception, such as a String key, counts as
        // held.
        return answer != null && !(answer instanceof RuntimeException);
    }

    /**
     * Lets Callable be invoked inside stream lambdas. A RuntimeException is rethrown as is, and a
     * checked exception is wrapped in PacsServiceException.
     */
    private static <T> T callUnchecked(Callable<T> callable) {
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new PacsServiceException(e);
        }
    }

    /**
     * Carries a checked exception from a backend call as its cause. The constructor is private, so
     * only this class creates it.
     */
    static final class PacsServiceException extends RuntimeException {

        private PacsServiceException(Throwable cause) {
            super(cause);
        }
    }
}
