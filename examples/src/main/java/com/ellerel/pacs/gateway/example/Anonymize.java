package com.ellerel.pacs.gateway.example;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import melratec.DICOM;
import melratec.GlobalElements;
import melratec.Tag;

/**
 * An example of the anonymizer library: writes a copy of a DICOM file with new study, series and
 * instance UIDs, the patient's name and ID replaced and the birth date removed, and prints the
 * edits. Arguments: the file to read and the file to write.
 */
public class Anonymize {

    public static void main(String[] args) {
        GlobalElements.path = args[0];
        GlobalElements.save = args[1];
        GlobalElements.studyUID = newUid();
        GlobalElements.seriesUID = newUid();
        GlobalElements.imageUID = newUid();

        DICOM dicom = new DICOM();
        dicom.debug = false;
        int result = dicom.parse();
        if (result != 0) {
            System.out.println(args[0] + (result == 1 ? " is not a DICOM file" : " cannot be parsed"));
            dicom.clear();
            return;
        }
        dicom.debug = true;
        dicom.anonymizeUID();
        dicom.anonymizeModifyTags(Arrays.asList(new Tag(0x0010, 0x0010, "ANONYMOUS"), new Tag(0x0010, 0x0020, "ANON")));
        dicom.anonymizeRemoveTags(Arrays.asList(new Tag(0x0010, 0x0030, "")));
        dicom.writeData();
        System.out.print(dicom.getLog());
        dicom.clear();
        System.out.println("Written " + args[1]);
    }

    /**
     * A UID made from a random UUID, as "2.25." and its decimal value.
     */
    private static String newUid() {
        UUID uuid = UUID.randomUUID();
        return "2.25." + new BigInteger(1, ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
    }
}
