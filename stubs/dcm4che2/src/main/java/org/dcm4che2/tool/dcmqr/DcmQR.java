package org.dcm4che2.tool.dcmqr;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomDictionary;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.network.Association;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.FindSOPClassSCU;
import com.pixelmed.network.IdentifierHandler;
import com.pixelmed.network.MoveSOPClassSCU;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for dcm4che2's DcmQR: a Study Root C-FIND and C-MOVE client over libpixelmed-java.
 * Queries are hierarchical, as strict SCPs require: a SERIES or IMAGE query that lacks the unique
 * key of a level above is split into queries of that level first, and the answers are joined.
 */
public class DcmQR {

    private static final Logger LOG = LoggerFactory.getLogger(DcmQR.class);

    private static final String FIND = SOPClass.StudyRootQueryRetrieveInformationModelFind;
    private static final String MOVE = SOPClass.StudyRootQueryRetrieveInformationModelMove;

    /**
     * The attributes that a STUDY query may match on, when it finds the studies of a lower query.
     */
    private static final List<AttributeTag> STUDY_KEYS = Arrays.asList(TagFromName.PatientName, TagFromName.PatientID,
            TagFromName.PatientBirthDate, TagFromName.PatientSex, TagFromName.StudyDate, TagFromName.StudyTime,
            TagFromName.AccessionNumber, TagFromName.StudyID, TagFromName.StudyDescription,
            TagFromName.ReferringPhysicianName);

    public enum QueryRetrieveLevel {
        PATIENT("PatientName", "PatientID", "PatientBirthDate", "PatientSex", "NumberOfPatientRelatedStudies",
                "NumberOfPatientRelatedSeries", "NumberOfPatientRelatedInstances"),
        STUDY("StudyDate", "StudyTime", "AccessionNumber", "StudyID", "StudyInstanceUID",
                "NumberOfStudyRelatedSeries", "NumberOfStudyRelatedInstances"),
        SERIES("Modality", "SeriesNumber", "SeriesInstanceUID", "NumberOfSeriesRelatedInstances"),
        IMAGE("InstanceNumber", "SOPClassUID", "SOPInstanceUID");

        private final String[] returnKeys;

        QueryRetrieveLevel(String... returnKeys) {
            this.returnKeys = returnKeys;
        }
    }

    private String remoteHost;
    private int remotePort = 104;
    private String calling;
    private String called;
    private QueryRetrieveLevel level = QueryRetrieveLevel.STUDY;
    private final AttributeList keys = new AttributeList();
    private Association association;
    private String moveDest;

    /**
     * The device name is also the calling AE title until setCalling changes it.
     */
    public DcmQR(String deviceName) {
        this.calling = deviceName;
        setQueryLevel(QueryRetrieveLevel.STUDY);
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    /**
     * libpixelmed-java proposes Explicit and Implicit VR Little Endian itself.
     */
    public void configureTransferCapability(boolean ivrle) {
    }

    public void setCalling(String calling) {
        this.calling = calling;
    }

    /**
     * Each DcmQR keeps one association from open to close, so reuseAssoc changes nothing.
     */
    public void setCalledAET(String called, boolean reuseAssoc) {
        this.called = called;
    }

    /**
     * Sets (0008,0052) and asks for the level's default return keys.
     */
    public void setQueryLevel(QueryRetrieveLevel level) {
        this.level = level;
        put(keys, TagFromName.QueryRetrieveLevel, level.name());
        for (String keyword : level.returnKeys) {
            AttributeTag tag = DicomDictionary.StandardDictionary.getTagFromName(keyword);
            if (keys.get(tag) == null) {
                put(keys, tag, null);
            }
        }
    }

    /**
     * A zero-length key: the answers carry the attribute.
     */
    public void addReturnKey(int[] tagPath) {
        put(keys, toAttributeTag(tagPath), null);
    }

    /**
     * A key that answers must match; a later key for the same tag replaces the earlier one.
     */
    public void addMatchingKey(int[] tagPath, String value) {
        put(keys, toAttributeTag(tagPath), value);
    }

    public DicomObject getKeys() {
        return new DicomObject(keys);
    }

    public void open() throws IOException, ConfigurationException, InterruptedException {
        try {
            association = FindSOPClassSCU.getSuitableAssociation(remoteHost, remotePort, called, calling, FIND);
        } catch (DicomNetworkException | DicomException e) {
            throw new IOException("Association to " + called + "@" + remoteHost + ":" + remotePort + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * The answers of every Pending response; a failure status throws IOException.
     */
    public List<DicomObject> query() throws IOException, InterruptedException {
        List<DicomObject> result = new ArrayList<>();
        for (AttributeList answer : find(level, keys)) {
            result.add(new DicomObject(answer));
        }
        return result;
    }

    /**
     * One query on the open association, split into the levels above it where their UIDs are
     * missing.
     */
    protected List<AttributeList> find(QueryRetrieveLevel level, AttributeList identifier) throws IOException {
        if (level == QueryRetrieveLevel.SERIES || level == QueryRetrieveLevel.IMAGE) {
            if (isEmpty(identifier, TagFromName.StudyInstanceUID)) {
                AttributeList studyQuery = new AttributeList();
                for (AttributeTag tag : STUDY_KEYS) {
                    if (!isEmpty(identifier, tag)) {
                        studyQuery.put(identifier.get(tag));
                    }
                }
                return findEach(studyQuery, QueryRetrieveLevel.STUDY, TagFromName.StudyInstanceUID, level, identifier);
            }
            if (level == QueryRetrieveLevel.IMAGE && isEmpty(identifier, TagFromName.SeriesInstanceUID)) {
                AttributeList seriesQuery = new AttributeList();
                seriesQuery.put(identifier.get(TagFromName.StudyInstanceUID));
                return findEach(seriesQuery, QueryRetrieveLevel.SERIES, TagFromName.SeriesInstanceUID, level, identifier);
            }
        }
        List<AttributeList> answers = new ArrayList<>();
        try {
            new FindSOPClassSCU(association, FIND, identifier, new IdentifierHandler() {
                @Override
                public void doSomethingWithIdentifier(AttributeList answer) {
                    answers.add(answer);
                }
            });
        } catch (DicomNetworkException | DicomException e) {
            throw new IOException("C-FIND failed: " + e.getMessage(), e);
        }
        return answers;
    }

    /**
     * Finds the UIDs of the upper level, then runs the lower query once per UID.
     */
    private List<AttributeList> findEach(AttributeList upperQuery, QueryRetrieveLevel upperLevel, AttributeTag uidTag,
                                         QueryRetrieveLevel level, AttributeList identifier) throws IOException {
        put(upperQuery, TagFromName.QueryRetrieveLevel, upperLevel.name());
        put(upperQuery, uidTag, null);
        List<AttributeList> answers = new ArrayList<>();
        for (AttributeList upper : find(upperLevel, upperQuery)) {
            AttributeList lowerQuery = new AttributeList();
            lowerQuery.putAll(identifier);
            put(lowerQuery, uidTag, value(upper, uidTag));
            answers.addAll(find(level, lowerQuery));
        }
        return answers;
    }

    public void close() throws InterruptedException {
        if (association != null) {
            try {
                association.release();
            } catch (DicomNetworkException e) {
                LOG.warn("Release of the association failed: {}", e.getMessage());
            }
            association = null;
        }
    }

    public void setMoveDest(String moveDest) {
        this.moveDest = moveDest;
    }

    /**
     * Moves each study of the find results to the move destination, each on an association of its
     * own; a move that fails or ends with a status other than success throws IOException.
     */
    public void move(List<DicomObject> findResults) throws IOException, InterruptedException {
        for (DicomObject study : findResults) {
            AttributeList identifier = new AttributeList();
            put(identifier, TagFromName.QueryRetrieveLevel, QueryRetrieveLevel.STUDY.name());
            put(identifier, TagFromName.StudyInstanceUID, value(study.getAttributeList(), TagFromName.StudyInstanceUID));
            int status;
            try {
                status = new MoveSOPClassSCU(remoteHost, remotePort, called, calling, moveDest, MOVE, identifier).getStatus();
            } catch (DicomNetworkException | DicomException e) {
                throw new IOException("C-MOVE to " + moveDest + " failed: " + e.getMessage(), e);
            }
            if (status != 0) {
                throw new IOException("C-MOVE to " + moveDest + " ended with status 0x" + Integer.toHexString(status));
            }
        }
    }

    private static String value(AttributeList list, AttributeTag tag) {
        return Attribute.getSingleStringValueOrEmptyString(list, tag).trim();
    }

    private static boolean isEmpty(AttributeList list, AttributeTag tag) {
        return value(list, tag).isEmpty();
    }

    private static void put(AttributeList list, AttributeTag tag, String value) {
        try {
            Attribute attribute = AttributeFactory.newAttribute(tag);
            if (value != null) {
                attribute.addValue(value);
            }
            list.put(attribute);
        } catch (DicomException e) {
            throw new IllegalArgumentException("Cannot make an attribute " + tag + ": " + e.getMessage(), e);
        }
    }

    private static AttributeTag toAttributeTag(int[] tagPath) {
        int tag = tagPath[tagPath.length - 1];
        return new AttributeTag(tag >>> 16, tag & 0xFFFF);
    }
}
