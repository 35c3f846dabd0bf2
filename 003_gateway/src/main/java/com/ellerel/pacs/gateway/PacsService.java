package com.ellerel.pacs.gateway;

import com.ellerel.pacs.gateway.sdk.Pacs;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * Fans each call out to all wrapped backends in parallel and merges their answers into one.
 */
public class PacsService implements Pacs {

    private final Collection<Pacs> pacs;

    /**
     * The collection is kept as given. Its size sets how many backends each call reaches.
     */
    public PacsService(Collection<Pacs> pacs) {
        this.pacs = pacs;
    }

    @Override
    public void fetchStudy(String instanceUID) {
        // The Runnable runs at once, on whichever stream thread handles that backend. An exception
        // from one backend ends the whole call.
        pacs.parallelStream().forEach(pacs -> new Runnable() {
            @Override
            public void run() {
                pacs.fetchStudy(instanceUID);
            }
        }.run());
    }

    @Override
    public Collection<SearchResult> getSearchResults(StudySearchForm searchForm) {
        // Concatenates every backend's results into one list. A checked exception from any backend
        // aborts the search, wrapped in PacsServiceException.
        return pacs.parallelStream().map(pacs -> (Callable<Collection<SearchResult>>) () -> pacs.getSearchResults(searchForm))
                .flatMap(call -> {
                    try {
                        return call.call().stream();
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new PacsServiceException(e);
                    }
                }).collect(Collectors.toList());
    }

    @Override
    public StudyCountResult getStudyCounts() {
        // The counters are summed field by field, starting from all zeros. Backends with "any" of
        // 3 and 5 give 8. With no backends, every counter is 0.
        return pacs.parallelStream()
                .map(pacs -> (Callable<StudyCountResult>) pacs::getStudyCounts)
                .map(PacsService::reduceToObject)
                .reduce(new StudyCountResult(0, 0, 0, 0, 0, 0),
                        (a, b) -> new StudyCountResult(a.d1 + b.d1, a.d3 + b.d3, a.w1 + b.w1,
                                a.m1 + b.m1, a.y1 + b.y1, a.any + b.any));
    }

    @Override
    public Object getInstanceMetadata(String instancePkUid, Boolean includePatient, Boolean fromCache) {
        // Returns an Optional, not the bare value. It holds the non-null answer of some backend,
        // or is empty if all return null. When several answer, which one wins is not fixed.
        return pacs.parallelStream()
                .map(pacs -> (Callable<Object>) () -> pacs.getInstanceMetadata(instancePkUid, includePatient, fromCache))
                .map(PacsService::reduceToObject).filter(Objects::nonNull).findAny();
    }

    @Override
    public Object getSeriesMetadata(String seriesPkUid, Boolean fromCache) {
        return pacs.parallelStream()
                .map(pacs -> (Callable<Object>) () -> pacs.getSeriesMetadata(seriesPkUid, fromCache))
                .map(PacsService::reduceToObject).filter(Objects::nonNull).findAny();
    }

    @Override
    public Object getStudyMetadata(String uid, Boolean disableFilter, Boolean fromCache, int type) {
        return pacs.parallelStream()
                .map(pacs -> (Callable<Object>) () -> pacs.getStudyMetadata(uid, disableFilter, fromCache, type))
                .map(PacsService::reduceToObject).filter(Objects::nonNull).findAny();
    }

    @Override
    public Object getStudyPkUidByFileRefPkInstanceUid(String instanceUidFileRefPK) {
        return pacs.parallelStream()
                .map(pacs -> (Callable<Object>) () -> pacs.getStudyPkUidByFileRefPkInstanceUid(instanceUidFileRefPK))
                .map(PacsService::reduceToObject).filter(Objects::nonNull).findAny();
    }

    @Override
    public Object getFileRefPkInstanceUidByInstanceUid(String instanceUid) {
        return pacs.parallelStream()
                .map(pacs -> (Callable<Object>) () -> pacs.getFileRefPkInstanceUidByInstanceUid(instanceUid))
                .map(PacsService::reduceToObject).filter(Objects::nonNull).findAny();
    }

    @Override
    public Object getInstanceUidByFileRefPkInstanceUid(String fileRefPkInstanceUid) {
        return pacs.parallelStream()
                .map(pacs -> (Callable<Object>) () -> pacs.getInstanceUidByFileRefPkInstanceUid(fileRefPkInstanceUid))
                .map(PacsService::reduceToObject).filter(Objects::nonNull).findAny();
    }

    @Override
    public Object getSeriesPkUidBySeriesUid(String seriesUid) {
        return pacs.parallelStream()
                .map(pacs -> (Callable<Object>) () -> pacs.getSeriesPkUidBySeriesUid(seriesUid))
                .map(PacsService::reduceToObject).filter(Objects::nonNull).findAny();
    }

    @Override
    public Object getSeriesPksUidsByStudyPkUid(String studyPkUid) {
        return pacs.parallelStream()
                .map(pacs -> (Callable<Object>) () -> pacs.getSeriesPksUidsByStudyPkUid(studyPkUid))
                .map(PacsService::reduceToObject).filter(Objects::nonNull).findAny();
    }

    /**
     * Rethrows checked exceptions unchecked so the lambda can sit inside a stream stage.
     */
    private static <T> T reduceToObject(Callable<T> callable) {
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new PacsServiceException(e);
        }
    }

    /**
     * The constructor is private, so only this service creates this exception, always wrapping a
     * backend failure.
     */
    static final class PacsServiceException extends RuntimeException {

        private PacsServiceException(Throwable cause) {
            super(cause);
        }
    }
}
