/*
 * Checks the parser end to end. Each test builds a small DICOM file with libpixelmed-java and
 * parses it through the static GlobalElements paths. It then applies the anonymizing calls, writes
 * the result, and reads it back with libpixelmed-java to check the tags. The shared dicom instance
 * keeps its tag tree between parse and writeData, so a test must parse before it edits or writes.
 * The tests expect parse to return 0 on success, 1 for a file that is not DICOM and 2 for a
 * truncated one.
 */
package melratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomDictionary;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DICOM's jobs on Part-10 files that the test writes with libpixelmed-java, and reads back with it.
 */
public class DICOMTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new test object for each test method, so each test gets its own parser, and
     * tearDown clears whatever tree that test left.
     */
    private final DICOM dicom = new DICOM();

    @After
    public void tearDown() {
        dicom.clear();
    }

    private static Attribute attribute(String keyword, String value) throws Exception {
        // AttributeFactory picks the attribute class, and with it the VR, from the tag: Rows
        // becomes a binary US value and the UIDs become UI text.
        Attribute attribute = AttributeFactory.newAttribute(DicomDictionary.StandardDictionary.getTagFromName(keyword));
        attribute.addValue(value);
        return attribute;
    }

    private File write(String transferSyntax) throws Exception {
        AttributeList list = new AttributeList();
        // The ten top-level elements spread over groups 0008, 0010, 0018, 0020 and 0028, so
        // group-wide removal and both text and binary VRs have something to act on.
        for (String[] pair : new String[][] {{"SOPClassUID", "1.2.840.10008.5.1.4.1.1.2"}, {"SOPInstanceUID", "1.5.1.1.1"},
                {"StudyInstanceUID", "1.5.1"}, {"SeriesInstanceUID", "1.5.1.1"}, {"PatientName", "DOE^JOHN"},
                {"PatientID", "P1"}, {"PatientBirthDate", "19700101"}, {"KVP", "120"}, {"SliceThickness", "1.5"},
                {"Rows", "2"}}) {
            list.put(attribute(pair[0], pair[1]));
        }
        // A sequence with a single item, so both the parser's sequence, item, element tree and the
        // writer's handling of nested bytes are exercised.
        SequenceAttribute sequence = new SequenceAttribute(TagFromName.ReferencedStudySequence);
        AttributeList item = new AttributeList();
        item.put(attribute("ReferencedSOPClassUID", "1.2.840.10008.3.1.2.3.1"));
        item.put(attribute("ReferencedSOPInstanceUID", "1.5.9"));
        sequence.addItem(item);
        list.put(sequence);
        FileMetaInformation.addFileMetaInformation(list, transferSyntax, "TEST");
        File file = tmp.newFile();
        list.write(file, transferSyntax, true, true);
        return file;
    }

    /**
     * Expects dicom to already hold a parsed tree. Clearing it after the write lets the caller
     * parse again on the same instance, as the loops do.
     */
    private AttributeList parseAndWrite(File in) throws Exception {
        // The fixed name lets a test create this file before the write, as the length test does.
        File out = new File(tmp.getRoot(), "out.dcm");
        GlobalElements.save = out.getPath();
        dicom.writeData();
        dicom.clear();
        AttributeList list = new AttributeList();
        list.read(out);
        return list;
    }

    private int parse(File file) {
        GlobalElements.path = file.getPath();
        return dicom.parse();
    }

    /**
     * A separate parser, so a failed parse leaves no partial tree in the shared instance; the
     * finally block clears it even when parse throws.
     */
    private static int parseFresh(File file) {
        DICOM parser = new DICOM();
        GlobalElements.path = file.getPath();
        try {
            return parser.parse();
        } finally {
            parser.clear();
        }
    }

    @Test
    public void parsesEachTransferSyntaxIntoATagTree() throws Exception {
        for (String transferSyntax : Arrays.asList(TransferSyntax.ImplicitVRLittleEndian, TransferSyntax.ExplicitVRLittleEndian,
                TransferSyntax.ExplicitVRBigEndian)) {
            DICOM parser = new DICOM();
            GlobalElements.path = write(transferSyntax).getPath();
            assertEquals(transferSyntax, 0, parser.parse());
            assertEquals(transferSyntax, parser.transferSyntax);
            assertEquals("1.2.840.10008.5.1.4.1.1.2", parser.sopclass);
            DicomTag patientName = parser.dcmList.stream().filter(tag -> tag.group == 0x0010 && tag.element == 0x0010).findFirst().get();
            // trim drops any padding that the value keeps on text elements.
            assertEquals(transferSyntax, "DOE^JOHN", parser.gettagValueString(patientName).trim());
            DicomTag rows = parser.dcmList.stream().filter(tag -> tag.group == 0x0028 && tag.element == 0x0010).findFirst().get();
            // Rows is US, so the value is expected as the decimal number of its two bytes, in
            // either byte order.
            assertEquals(transferSyntax, "2", parser.gettagValueString(rows));
            DicomTag sequence = parser.dcmList.stream().filter(tag -> tag.group == 0x0008 && tag.element == 0x1110).findFirst().get();
            // Two levels down: items.get(0) is the sequence's only item, and its items are the
            // elements inside it, here (0008,1155).
            assertTrue(transferSyntax, sequence.items.get(0).items.stream().anyMatch(tag -> tag.group == 0x0008 && tag.element == 0x1155));
            parser.clear();
        }
    }

    @Test
    public void replacesTheUidsAndWritesTheFile() throws Exception {
        for (String transferSyntax : Arrays.asList(TransferSyntax.ImplicitVRLittleEndian, TransferSyntax.ExplicitVRBigEndian)) {
            File in = write(transferSyntax);
            assertEquals(0, parse(in));
            // The new UIDs are 7, 6 and 8 characters long and replace values of 9, 5 and 7, so the
            // writer must handle shorter and longer values and an odd length.
            GlobalElements.imageUID = "2.25.11";
            GlobalElements.studyUID = "2.25.1";
            GlobalElements.seriesUID = "2.25.111";
            dicom.anonymizeUID();
            AttributeList out = parseAndWrite(in);
            assertEquals("2.25.11", Attribute.getSingleStringValueOrNull(out, TagFromName.SOPInstanceUID));
            // The image UID is expected in the meta group's MediaStorageSOPInstanceUID as well as
            // in SOPInstanceUID.
            assertEquals("2.25.11", Attribute.getSingleStringValueOrNull(out, TagFromName.MediaStorageSOPInstanceUID));
            assertEquals("2.25.1", Attribute.getSingleStringValueOrNull(out, TagFromName.StudyInstanceUID));
            assertEquals("2.25.111", Attribute.getSingleStringValueOrNull(out, TagFromName.SeriesInstanceUID));
            // Tags that anonymizeUID does not touch are expected to come through unchanged.
            assertEquals("DOE^JOHN", Attribute.getSingleStringValueOrNull(out, TagFromName.PatientName));
        }
    }

    @Test
    public void changesEmptiesAndRemovesTagsAndLogsTheEdits() throws Exception {
        File in = write(TransferSyntax.ExplicitVRLittleEndian);
        dicom.debug = true;
        assertEquals(0, parse(in));
        dicom.anonymizeModifyTags(Collections.singletonList(new Tag(0x0010, 0x0010, "ANONYMOUS")));
        dicom.anonymizeEmptyTags(Collections.singletonList(new Tag(0x0010, 0x0020, "")));
        // Element 0000 of group 0018 is its group length, and the assertions below expect removing
        // it to drop the whole group, KVP and SliceThickness included.
        dicom.anonymizeRemoveTags(Arrays.asList(new Tag(0x0010, 0x0030, ""), new Tag(0x0018, 0x0000, "")));
        String log = dicom.getLog();
        assertTrue(log, log.contains("Updated tag:(0010,0010) PN [ANONYMOUS]") && log.contains("Remove tag:(0010,0030)"));
        // A second getLog returning empty shows that reading the log empties it.
        assertEquals("", dicom.getLog());
        AttributeList out = parseAndWrite(in);
        assertEquals("ANONYMOUS", Attribute.getSingleStringValueOrNull(out, TagFromName.PatientName));
        // An emptied tag is expected to stay in the file with no value, unlike a removed one.
        assertEquals("", Attribute.getSingleStringValueOrEmptyString(out, TagFromName.PatientID));
        assertNull(out.get(TagFromName.PatientBirthDate));
        assertNull(out.get(DicomDictionary.StandardDictionary.getTagFromName("KVP")));
        assertNull(out.get(TagFromName.SliceThickness));
        // The sequence in group 0008 is expected to survive the removals with its nested value
        // intact.
        assertEquals("1.5.9", Attribute.getSingleStringValueOrNull(
                SequenceAttribute.getAttributeListFromWithinSequenceWithSingleItem(out, TagFromName.ReferencedStudySequence),
                TagFromName.ReferencedSOPInstanceUID));
    }

    @Test
    public void writingOverALongerFileLeavesNoOldBytes() throws Exception {
        File in = write(TransferSyntax.ExplicitVRLittleEndian);
        File out = new File(tmp.getRoot(), "out.dcm");
        // 10000 zero bytes, larger than the generated file, so any old bytes left past the new end
        // would show as a longer file.
        Files.write(out.toPath(), new byte[10000]);
        assertEquals(0, parse(in));
        parseAndWrite(in);
        // No edits were made, so the written file is expected to be exactly as long as the input.
        assertEquals(in.length(), out.length());
    }

    @Test
    public void refusesFilesThatAreNotDicomOrBroken() throws Exception {
        File text = tmp.newFile();
        Files.write(text.toPath(), "not a DICOM file at all, only some text that is long enough for a preamble check".getBytes());
        assertEquals(1, parse(text));
        File noPreamble = tmp.newFile();
        // DICM sits at offset 0 here instead of after the 128-byte preamble, and that is expected
        // to give 1 as well.
        Files.write(noPreamble.toPath(), "DICM and then anything".getBytes());
        assertEquals(1, parseFresh(noPreamble));
        byte[] bytes = Files.readAllBytes(write(TransferSyntax.ExplicitVRLittleEndian).toPath());
        File broken = tmp.newFile();
        // A valid file cut 5 bytes short is expected to give 2, a code distinct from not being
        // DICOM.
        Files.write(broken.toPath(), Arrays.copyOf(bytes, bytes.length - 5));
        assertEquals(2, parseFresh(broken));
    }
}
