/*
 * Answers PACS gateway queries by scanning a directory of DICOM files: each query walks the whole
 * DicomDirectory afresh, parses each readable file and filters or groups the parsed headers by
 * study, series or SOP instance UID. Search results and study counts come from a single pass.
 * Metadata lookups feed matching files into SeriesMetadataBuilder or StudyMetadataBuilder and
 * build the tree once the scan ends. No index or cache is kept between calls, so the fromCache
 * flags go unused and every call costs a full scan.
 */
package com.ellerel.pacs.gateway.filesystem;

import com.ellerel.pacs.gateway.filesystem.dicom.DicomDirectory;
import com.ellerel.pacs.gateway.filesystem.dicom.DicomDirectory.DicomFile;
import com.ellerel.pacs.gateway.sdk.Pacs;
import com.ellerel.pacs.gateway.sdk.PacsGatewayException;
import com.ellerel.pacs.gateway.sdk.annotations.ConfigValue;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadata;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class FileSystemPacs implements Pacs {

	private final DicomDirectory dicomDirectory;

	/**
	 * dir is the root scanned on every query, and depth is how many subdirectory levels below it
	 * are entered; 0 means only its own files.
	 */
	public FileSystemPacs(@ConfigValue("dir") File dir, @ConfigValue("depth") Integer depth) {
		this.dicomDirectory = new DicomDirectory(dir, depth);
	}

	@Override
	public void fetchStudy(String studyUid) {
		throw new UnsupportedOperationException("Not implemented.");
	}

	@Override
	public Collection<SearchResult> getSearchResults(StudySearchForm searchForm) {
		Collection<SearchResult> results = new ArrayList<>();
		// DicomIterator.next throws NoSuchElementException when hasNext was true but every
		// remaining file was unreadable; catching it ends the scan and keeps what was already
		// gathered, here and in the other scans.
		try {
			// The stream is sequential and lazy, so files are parsed only as the pipeline pulls
			// them, and the limit stops the directory walk once rowCount studies are collected.
			// Only the first matching file of each StudyInstanceUID yields a result, and that
			// check runs before limit, so duplicate files never use up rows.
			getDicomStream()
					.map(DicomFile::getObject)
					.filter(filterByValue(searchForm.getStudyId(), dicom -> dicom.getString(Tag.StudyID)))
					.filter(filterByValue(searchForm.getPatientId(), dicom -> dicom.getString(Tag.PatientID)))
					.filter(filterByValue(searchForm.getPatientName(), dicom -> dicom.getString(Tag.PatientName)))
					.filter(filterByValue(searchForm.getAccessionNo(), dicom -> dicom.getString(Tag.AccessionNumber)))
					.filter(filterByValue(searchForm.getStudyDescription(), dicom -> dicom.getString(Tag.StudyDescription)))
					.filter(filterByValue(searchForm.getReferringPhysicianName(), dicom -> dicom.getString(Tag.ReferringPhysicianName)))
					.filter(dicom -> {
						// Date bounds are epoch milliseconds compared with the parsed StudyDate,
						// and both are inclusive because before() and after() are false on
						// equality. When either bound is set, a file without a StudyDate is
						// dropped.
						Date studyDate = dicom.getDate(Tag.StudyDate);
						if (searchForm.getStudyDateFrom() != null && (studyDate == null || studyDate.before(new Date(searchForm.getStudyDateFrom().longValue()))))
							return false;
						else if (searchForm.getStudyDateTo() != null && (studyDate == null || studyDate.after(new Date(searchForm.getStudyDateTo().longValue()))))
							return false;
						// A null or empty modality list accepts any modality; otherwise the file's
						// Modality must equal one entry exactly.
						List<String> modalities = searchForm.getModalities();
						return modalities == null || modalities.isEmpty() || modalities.contains(dicom.getString(Tag.Modality));
					})
					.filter(distinctByKey(dicom -> dicom.get(Tag.StudyInstanceUID)))
					.map(dicom -> new SearchResult(
							dicom.getString(Tag.StudyInstanceUID),
							dicom.getString(Tag.StudyID),
							dicom.getString(Tag.PatientID),
							dicom.getString(Tag.PatientName),
							dicom.getString(Tag.PatientBirthDate),
							dicom.getString(Tag.PatientSex),
							dicom.getString(Tag.Modality),
							dicom.getString(Tag.StudyDescription),
							dicom.getString(Tag.StudyDate),
							dicom.getString(Tag.StudyTime),
							2,
							dicom.getDate(Tag.DateTime),
							"",
							dicom.getString(Tag.AccessionNumber),
							dicom.getString(Tag.ReferringPhysicianName),
							"",
							"",
							dicom.getDate(Tag.CreationDate)
					))
					.limit(searchForm.getRowCount())
					.forEach(results::add);
		} catch (NoSuchElementException ignored) {}

		return results;
	}

	/**
	 * Builds a case-sensitive substring match: a null filter accepts every object, otherwise the
	 * tag value must be present and contain filterValue. For example, filter "HEAD" matches "CT
	 * HEAD" but not "ct head".
	 */
	private static Predicate<DicomObject> filterByValue(String filterValue, Function<DicomObject, String> valueRetriever) {
		return dicom -> {
			if (filterValue == null)
				return true;
			String originalValue = valueRetriever.apply(dicom);
			return originalValue != null && originalValue.contains(filterValue);
		};
	}

	@Override
	public StudyCountResult getStudyCounts() {
		// Windows are relative to today's local date: isAfter(yesterday) counts only today or
		// later, and isAfter(threeDaysAgo) counts the last three calendar days including today. A
		// study two days old adds to d3, w1, m1 and y1 but not d1, so the buckets are cumulative.
		LocalDate now = LocalDate.now();
		LocalDate yesterday = now.minusDays(1);
		LocalDate threeDaysAgo = now.minusDays(3);
		LocalDate oneWeekAgo = now.minusWeeks(1);
		LocalDate oneMonthAgo = now.minusMonths(1);
		LocalDate oneYearAgo = now.minusYears(1);

		int d1 = 0, d3 = 0, w1 = 0, m1 = 0, y1 = 0, any = 0;
		try {
			for (DicomFile dicomFile : dicomDirectory) {
				DicomObject dicom = dicomFile.getObject();
				Date studyDate = dicom.getDate(Tag.StudyDate);
				if (studyDate != null) {
					// StudyDate is converted in the system default zone, the same zone
					// LocalDate.now() uses.
					LocalDate date = studyDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
					if (date.isAfter(yesterday))
						d1++;
					if (date.isAfter(threeDaysAgo))
						d3++;
					if (date.isAfter(oneWeekAgo))
						w1++;
					if (date.isAfter(oneMonthAgo))
						m1++;
					if (date.isAfter(oneYearAgo))
						y1++;
				}
				// any counts every readable file, including those without StudyDate; like the
				// windowed counters, it counts files, not distinct studies.
				any++;
			}
		} catch (NoSuchElementException ignored) {}

		return new StudyCountResult(d1, d3, w1, m1, y1, any);
	}

	/**
	 * Each call wraps a fresh iterator, so each stream re-lists the directory and re-reads files
	 * as it is consumed.
	 */
	private Stream<DicomFile> getDicomStream() {
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(dicomDirectory.iterator(), Spliterator.IMMUTABLE), false);
	}

	@Override
	public Object getInstanceMetadata(String instancePkUid, Boolean includePatient, Boolean fromCache) {
		try {
			for (DicomFile dicomFile : dicomDirectory) {
				DicomObject dicom = dicomFile.getObject();
				// Returns on the first file whose SOP Instance UID matches, so later files with
				// the same UID are never read.
				if (!instancePkUid.equals(dicom.getString(Tag.SOPInstanceUID)))
					continue;
				return SeriesMetadataBuilder.buildInstanceMetadata(dicomFile, dicom);
			}
		} catch (NoSuchElementException ignored) {}

		throw new FileSystemPacsException("Instance with UID " + instancePkUid + " does not exist");
	}

	@Override
	public Object getSeriesMetadata(String seriesPkUid, Boolean fromCache) {
		// The builder is seeded by the first matching file, which supplies the series-level
		// fields; still null after the scan means no file matched. Instances keep file order.
		SeriesMetadataBuilder builder = null;
		try {
			for (DicomFile dicomFile : dicomDirectory) {
				DicomObject dicom = dicomFile.getObject();
				if (!seriesPkUid.equals(dicom.getString(Tag.SeriesInstanceUID)))
					continue;
				if (builder == null)
					builder = new SeriesMetadataBuilder(dicom);
				builder.addInstance(dicomFile, dicom);
			}
		} catch (NoSuchElementException ignored) {}

		if (builder == null)
			throw new FileSystemPacsException("Series with UID " + seriesPkUid + " does not exist");

		return builder.build();
	}

	@Override
	public Object getStudyMetadata(String uid, Boolean disableFilter, Boolean fromCache, int type) {
		// The first matching file seeds the study-level fields; every matching file is then routed
		// to the builder of its own series.
		StudyMetadataBuilder builder = null;
		try {
			for (DicomFile dicomFile : dicomDirectory) {
				DicomObject dicom = dicomFile.getObject();
				if (!uid.equals(dicom.getString(Tag.StudyInstanceUID)))
					continue;
				if (builder == null)
					builder = new StudyMetadataBuilder(dicom);
				builder.addInstance(dicomFile, dicom);
			}
		} catch (NoSuchElementException ignored) {}

		if (builder == null)
			throw new FileSystemPacsException("Study with UID " + uid + " does not exist");

		return builder.build();
	}

	/**
	 * The study UID of the first file whose SOP Instance UID matches.
	 */
	@Override
	public Object getStudyPkUidByFileRefPkInstanceUid(String instanceUidFileRefPK) {
		try {
			for (DicomFile dicomFile : dicomDirectory) {
				DicomObject dicom = dicomFile.getObject();
				if (instanceUidFileRefPK.equals(dicom.getString(Tag.SOPInstanceUID)))
					return dicom.getString(Tag.StudyInstanceUID);
			}
		} catch (NoSuchElementException ignored) {}

		throw new FileSystemPacsException("Instance with UID " + instanceUidFileRefPK + " does not exist");
	}

	/**
	 * UIDs double as primary keys here, so this and the next two lookups return their argument and
	 * touch no files.
	 */
	@Override
	public Object getFileRefPkInstanceUidByInstanceUid(String instanceUid) {
		return instanceUid;
	}

	@Override
	public Object getInstanceUidByFileRefPkInstanceUid(String fileRefPkInstanceUid) {
		return fileRefPkInstanceUid;
	}

	@Override
	public Object getSeriesPkUidBySeriesUid(String seriesUid) {
		return seriesUid;
	}

	/**
	 * The UIDs of the study's series, each once, in file order.
	 */
	@Override
	public Object getSeriesPksUidsByStudyPkUid(String studyPkUid) {
		Set<String> seriesUids = new LinkedHashSet<>();
		try {
			for (DicomFile dicomFile : dicomDirectory) {
				DicomObject dicom = dicomFile.getObject();
				if (studyPkUid.equals(dicom.getString(Tag.StudyInstanceUID)))
					seriesUids.add(dicom.getString(Tag.SeriesInstanceUID));
			}
		} catch (NoSuchElementException ignored) {}

		// An empty set means no file belongs to the study, which is reported as a missing study.
		if (seriesUids.isEmpty())
			throw new FileSystemPacsException("Study with UID " + studyPkUid + " does not exist");

		return new ArrayList<>(seriesUids);
	}

	/**
	 * The returned predicate is stateful: it remembers each key seen and passes only the first
	 * object per key, so each stream needs a new one. Keys are compared by equals and hashCode.
	 */
	private static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
		Set<Object> seen = Collections.synchronizedSet(new HashSet<>());
		return t -> {
			Object key = keyExtractor.apply(t);
			if (seen.contains(key))
				return false;
			seen.add(key);
			return true;
		};
	}

	/**
	 * Groups one study's files by SeriesInstanceUID. Because seriesBuilders is a HashMap, the
	 * order of series in the built study is not tied to file order.
	 */
	private final static class StudyMetadataBuilder {

		private final StudyMetadata metadata = new StudyMetadata();
		private final Map<String, SeriesMetadataBuilder> seriesBuilders;

		private StudyMetadataBuilder(DicomObject seed) {
			metadata.setUid(seed.getString(Tag.StudyInstanceUID));
			metadata.setSourceAE(seed.getString(Tag.RetrieveAETitle));
			metadata.setStudyDate(seed.getDate(Tag.StudyDate));
			metadata.setStudyTime(seed.getDate(Tag.StudyTime));
			metadata.setNotes(2);
			seriesBuilders = new HashMap<>();
		}

		/**
		 * The first file of a new series seeds its builder and is then added as an instance like
		 * every other file.
		 */
		private void addInstance(File file, DicomObject dicom) {
			String seriesUID = dicom.getString(Tag.SeriesInstanceUID);
			if (!seriesBuilders.containsKey(seriesUID))
				seriesBuilders.put(seriesUID, new SeriesMetadataBuilder(dicom));
			SeriesMetadataBuilder builder = seriesBuilders.get(seriesUID);
			builder.addInstance(file, dicom);
		}

		private StudyMetadata build() {
			List<SeriesMetadata> series = seriesBuilders.values().stream().map(SeriesMetadataBuilder::build).collect(Collectors.toList());
			// count is the number of distinct series, not of instances.
			metadata.setCount(series.size());
			metadata.setSeries(series);
			return metadata;
		}

	}

	/**
	 * Collects the instances of one series in the order they are added; buildInstanceMetadata is
	 * also called on its own for single-instance lookups.
	 */
	final static class SeriesMetadataBuilder {

		private final SeriesMetadata metadata = new SeriesMetadata();
		private final List<InstanceMetadata> instances;

		private SeriesMetadataBuilder(DicomObject seed) {
			metadata.setId(seed.getString(Tag.SeriesInstanceUID));
			metadata.setDescription(seed.getString(Tag.SeriesDescription));
			metadata.setModality(seed.getString(Tag.Modality));
			metadata.setSourceAE(seed.getString(Tag.RetrieveAETitle));
			instances = new ArrayList<>();
		}

		private void addInstance(File file, DicomObject dicom) {
			instances.add(buildInstanceMetadata(file, dicom));
		}

		private SeriesMetadata build() {
			metadata.setCount(instances.size());
			metadata.setInstances(instances);
			return metadata;
		}

		static InstanceMetadata buildInstanceMetadata(File file, DicomObject dicom) {
			InstanceMetadata metadata = new InstanceMetadata();
			metadata.setSopClass(dicom.getString(Tag.SOPClassUID));
			metadata.setId(dicom.getString(Tag.SOPInstanceUID));
			metadata.setNumFrames(dicom.getString(Tag.NumberOfFrames));
			// The path comes from the file's location on disk, not from the DICOM header.
			metadata.setPath(file.getAbsolutePath());
			metadata.setTransferSyntax(dicom.getString(Tag.TransferSyntaxUID));
			metadata.setBitsStored(dicom.getString(Tag.BitsStored));
			return metadata;
		}

	}

	/**
	 * Signals lookups that found no matching file.
	 */
	private final static class FileSystemPacsException extends PacsGatewayException {

		private FileSystemPacsException(String message) {
			super(message);
		}

	}

}
