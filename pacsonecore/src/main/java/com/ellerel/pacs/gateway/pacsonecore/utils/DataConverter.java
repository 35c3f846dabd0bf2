package com.ellerel.pacs.gateway.pacsonecore.utils;

import com.ellerel.pacs.gateway.sdk.types.InstanceMetadata;
import com.ellerel.pacs.gateway.sdk.types.InstanceMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.types.Patient;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadata;
import com.ellerel.pacs.gateway.sdk.types.SeriesMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadata;
import com.ellerel.pacs.gateway.sdk.types.StudyMetadataWithPatient;
import com.ellerel.pacs.gateway.sdk.utils.DataUtils;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Is utility for converting retrieved database data.
 */
public class DataConverter {
    /* Encoding that was used to map data in study management to database.*/
    private String dataEncoding;

    /**
     * Constructor to initialize encoding value.
     * @param encoding that was used to map data in study management to database.
     */
    public DataConverter(String encoding) {
        this.dataEncoding = encoding;
    }

    /**
     * Decode string to readable form.
     * @param path that need to convert.
     * @return converted string.
     */
    public String convertPath(String path) {
        // Always decodes as UTF-8, independent of dataEncoding.
        return DataUtils.decodeURL(path, "UTF-8");
    }

    /**
     * Trims string, applies dataEncoding, sets null value empty string in given value.
     * @param name of given object.
     * @return the resulting string representation of the object. Null if object value is invalid.
     */
    public String cleanAndEncode(String name) {
        return DataUtils.cleanAndEncode(name, dataEncoding);
    }

    /**
     * Formats retrieved data to search result object.
     * @param row from where data will be retrieved.
     * @return search result object.
     */
    private SearchResult formSearchResult(Object[] row) {
        // Column 3 is the first name and column 2 the last name. The full name is built last name
        // first, e.g. last "B" and first "A" give "B A".
        String firstname = cleanAndEncode(row[3].toString());
        String lastname = cleanAndEncode(row[2].toString());

        // Column 10 is the grouping key in convertQueryResultToSearchResult. Column 17 must hold
        // an integer or Integer.parseInt throws. Columns 8 and 9 are also joined with a space into
        // a combined value.
        return new SearchResult(
                row[10].toString(),
                row[0].toString(),
                row[1].toString(),
                concatNames(lastname, firstname),
                row[4].toString(),
                row[5].toString(),
                row[6].toString(),
                row[7].toString(),
                row[8].toString(),
                row[9].toString(),
                Integer.parseInt(row[17].toString()),
                row[8].toString() + ' ' + row[9].toString(),
                row[11].toString(),
                row[12].toString(),
                cleanAndEncode(row[13].toString()),
                cleanAndEncode(row[14].toString()),
                row[15].toString(),
                formatDateTime(row[16].toString())
        );
    }

    /**
     * Formats datetime to needed format (yyyy-MM-dd HH:mm:ss).
     * @param datetime in string to format.
     * @return formatted datetime.
     */
    public String formatDateTime(String datetime) {
        // Only the empty string is passed through. Anything else must match the pattern with
        // exactly one fraction digit, e.g. a time ending ":07.0" becomes ":07". A value without
        // the fraction, or with more fraction digits, throws DateTimeParseException.
        if (datetime.isEmpty()) {
            return "";
        }

        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").
                format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S").
                        parse(datetime));
    }

    /**
     * Converts study search data to needed form.
     * @param queryResult from study search service.
     * @return collection of formatted search results.
     */
    public Collection<SearchResult> convertQueryResultToSearchResult(List<Object[]> queryResult) {
        Collection<SearchResult> result = new ArrayList<>();
        if (queryResult == null || queryResult.size() == 0) {
            return result;
        }
        // Rows with equal column 10 must be adjacent in queryResult. Only consecutive rows are
        // merged, so a key that reappears later yields a second result.
        Object[] lastRow = null;

        /* Process each row of sql query.*/
        for (Object[] row : queryResult) {
            row = DataUtils.avoidNull(row);
            if (lastRow == null) {
                lastRow = row;
                continue;
            }
            else if (lastRow[10].equals(row[10])) {
                // Merged rows join their column 6 values with a single backslash, e.g. "CT" and
                // "MR" become "CT\MR".
                lastRow[6] = lastRow[6] + "\\" + row[6];
            }
            else {
                // Swap: the finished group in lastRow is emitted, and the current row starts the
                // next group.
                Object[] tmp = row;
                row = lastRow;
                lastRow = tmp;
                result.add(formSearchResult(row));
            }
        }
        // Flushes the final group. lastRow is non-null because empty input returned above.
        result.add(formSearchResult(lastRow));

        return result;
    }

    /**
     * Gets instance data of research result.
     * @param result instance metadata object to fill.
     * @param queryResult for setting instance data.
     * @return instance metadata object.
     */
    private Object setInstanceData(InstanceMetadata result, Object[] queryResult) {
        result.setId(queryResult[0].toString());
        result.setSopClass(queryResult[1].toString());
        result.setPath(convertPath(queryResult[2].toString()));
        result.setTransferSyntax(queryResult[5].toString());
        result.setBitsStored(queryResult[3].toString());
        result.setNumFrames(getTestNumberOfFrames(result.getTransferSyntax(), queryResult[4].toString()));

        return result;
    }

    /**
     * Converts instance search result to needed data form.
     * @param queryResults from instance search.
     * @return formed instance metadata object.
     */
    public InstanceMetadataWithPatient convertToInstancePatient(List<Object[]> queryResults) {
        InstanceMetadataWithPatient result = new InstanceMetadataWithPatient();
        if (queryResults == null || queryResults.isEmpty()) {
            return result;
        }

        /* Gets instance data.*/
        Object[] queryResult = queryResults.get(0);
        queryResult = DataUtils.avoidNull(queryResult);
        // The cast holds because setInstanceData returns the same object it was given. Only the
        // first row is used; further rows are ignored.
        result = (InstanceMetadataWithPatient) setInstanceData(result, queryResult);

        /* Gets patient details.*/
        String firstname = cleanAndEncode(queryResult[8].toString());
        String lastname = cleanAndEncode(queryResult[7].toString());
        Patient patient = new Patient();
        // Patient columns are 6 for id, 7 for last name and 8 for first name.
        patient.setId(queryResult[6].toString());
        patient.setFirstName(firstname);
        patient.setLastName(lastname);
        patient.setFullName(concatNames(lastname, firstname));
        result.setPatient(patient);

        return result;
    }

    /**
     * Converts needed metadata of instance to instance data object.
     * @param queryResults received from db.
     * @return instance data object.
     */
    public InstanceMetadata convertToInstance(List<Object[]> queryResults) {
        InstanceMetadata result = new InstanceMetadata();
        if (queryResults == null || queryResults.isEmpty()) {
            return result;
        }

        Object[] queryResult = queryResults.get(0);
        queryResult = DataUtils.avoidNull(queryResult);
        result = (InstanceMetadata) setInstanceData(result, queryResult);

        return result;
    }

    /**
     * Converts metadata of series to series data object.
     * @param queryResults received from db.
     * @return series data object.
     */
    public SeriesMetadataWithPatient convertToSeries(List<Object[]> queryResults) {
        SeriesMetadataWithPatient result = new SeriesMetadataWithPatient();
        if (queryResults == null || queryResults.isEmpty()) {
            return result;
        }

        /* Gets common series information.*/
        Object[] commonData = DataUtils.avoidNull(queryResults.get(0));

        /* Gets series instances data.*/
        List<InstanceMetadata> instances = new ArrayList<>();
        for (Object[] item : queryResults) {
            InstanceMetadata instance = new InstanceMetadata();
            item = DataUtils.avoidNull(item);
            instance.setId(item[3].toString());
            instance.setSopClass(item[4].toString());
            instance.setPath(convertPath(item[5].toString()));
            instance.setTransferSyntax(item[8].toString());
            instance.setBitsStored(item[6].toString());
            instance.setNumFrames(getTestNumberOfFrames(instance.getTransferSyntax(), item[7].toString()));
            instances.add(instance);
        }

        result.setInstances(instances);
        result.setCount(instances.size());
        result.setId(commonData[0].toString());
        result.setModality(commonData[1].toString());
        result.setDescription(cleanAndEncode(commonData[2].toString()));
        // Source AE is always set empty for series.
        result.setSourceAE("");

        /* Gets patient details of series.*/
        String firstname = cleanAndEncode(commonData[11].toString());
        String lastname = cleanAndEncode(commonData[10].toString());
        Patient patient = new Patient();
        patient.setId(commonData[9].toString());
        patient.setFirstName(firstname);
        patient.setLastName(lastname);
        patient.setFullName(concatNames(lastname, firstname));
        result.setPatient(patient);

        return result;
    }

    /**
     * Converts database data to study metadata object.
     * @param queryResult data from two tables of one different uid values.
     * @return study metadata object.
     */
    public StudyMetadata convertToStudyMetadata(List<Object[]> queryResult) {
        StudyMetadataWithPatient studyMetadata = new StudyMetadataWithPatient();
        if (queryResult == null || queryResult.isEmpty()) {
            return studyMetadata;
        }

        List<SeriesMetadata> series = new ArrayList<>();
        Map<String, List<InstanceMetadata>> instancesOfSeries = new HashMap<>();

        /* Gets each series that combines study and all it's series and instances.*/
        for (Object[] row : queryResult) {
            row = DataUtils.avoidNull(row);
            // Rows without an instance UID add neither an instance nor a series. A series whose
            // rows all lack one does not appear in the result.
            if (row[10].toString().isEmpty()) {
                continue;
            }

            InstanceMetadata instance = new InstanceMetadata();
            instance.setId(row[10].toString());
            instance.setSopClass(row[11].toString());
            instance.setPath(convertPath(row[12].toString()));
            instance.setTransferSyntax(row[15].toString());
            instance.setBitsStored(row[13].toString());
            instance.setNumFrames(getTestNumberOfFrames(instance.getTransferSyntax(), row[14].toString()));

            String seriesUid = row[7].toString();
            // Series stay in first-seen order through the list. Instances are grouped by series
            // UID through the map, so rows of one series need not be adjacent.
            if (!instancesOfSeries.containsKey(seriesUid)) {
                List<InstanceMetadata> instances = new ArrayList<>();
                instances.add(instance);
                instancesOfSeries.put(seriesUid, instances);

                SeriesMetadata seriesItem = new SeriesMetadata();
                seriesItem.setId(seriesUid);
                seriesItem.setDescription(cleanAndEncode(row[8].toString()));
                seriesItem.setModality(row[9].toString());
                seriesItem.setSourceAE("");

                series.add(seriesItem);
            }
            else {
                instancesOfSeries.get(seriesUid).add(instance);
            }
        }
        for (SeriesMetadata seriesItem : series) {
            String seriesUid = seriesItem.getId();
            if (instancesOfSeries.get(seriesUid) == null) {
                seriesItem.setCount(0);
                seriesItem.setInstances(new ArrayList<>());
            }
            else {
                seriesItem.setInstances(instancesOfSeries.get(seriesUid));
                seriesItem.setCount(seriesItem.getInstances().size());
            }
        }
        // Study and patient fields come from the first row, even when that row was skipped above
        // for lacking an instance UID. The count is the number of series, not instances.
        Object[] commonData = DataUtils.avoidNull(queryResult.get(0));
        studyMetadata.setStudyDate(commonData[1]);
        studyMetadata.setStudyTime(commonData[2]);
        studyMetadata.setCount(series.size());
        studyMetadata.setUid(commonData[0].toString());
        studyMetadata.setSourceAE(commonData[3].toString());
        // Column 16 must hold an integer or Integer.parseInt throws.
        studyMetadata.setNotes(Integer.parseInt(commonData[16].toString()));
        // StudyServiceImpl marks the study reviewed when this value is empty.
        studyMetadata.setReviewed(commonData[21].toString());
        studyMetadata.setSeries(series);

        /* Gets patient data.*/
        String firstname = cleanAndEncode(commonData[6].toString());
        String lastname = cleanAndEncode(commonData[5].toString());

        Patient patient = new Patient();
        patient.setId(commonData[4].toString());
        patient.setFirstName(firstname);
        patient.setLastName(lastname);
        patient.setFullName(concatNames(lastname, firstname));
        studyMetadata.setPatient(patient);

        return studyMetadata;
    }

    /**
     * Concatenates two strings with space " ".
     * @param first string one.
     * @param second string two.
     * @return concatenated string.
     */
    public String concatNames(String first, String second) {
        List<String> list = new ArrayList<>();

        // Null or empty parts are dropped, so ("B", "") gives "B" and two empty parts give "".
        if (first != null && !first.isEmpty()) {
            list.add(first);
        }
        if (second != null && !second.isEmpty()) {
            list.add(second);
        }

        if (list.isEmpty()) {
            return "";
        }

        return String.join(" ", list);
    }

    /**
     * Gets DICOM field "Number of frames" according to transfer syntax.
     * @param transferSyntax identifier of this file.
     * @param number of frames in string.
     * @return frames count.
     */
    public String getTestNumberOfFrames(String transferSyntax, String number) {
        // Without a transfer syntax the stored frame count is returned as is.
        if (transferSyntax == null || transferSyntax.isEmpty()) {
            return DataUtils.avoidNull(number);
        }

        String result = DataUtils.getNumberFrames(transferSyntax);
        // When DataUtils.getNumberFrames reports "-99" for this transfer syntax, "-99" replaces
        // the stored count. Otherwise the stored count is kept.
        if (result.equals("-99")) {
            return result;
        }
        else {
            return DataUtils.avoidNull(number);
        }
    }
}
