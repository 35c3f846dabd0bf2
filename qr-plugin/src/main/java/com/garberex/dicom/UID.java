/*
 * Maps transfer syntax UID strings to the int constants the toolkit uses for them. A static block
 * fills the lookup table once, when the class loads. getUIDEntry finds an entry by its UID string
 * and getConstant gives its number.
 */
package com.garberex.dicom;

import java.util.HashMap;
import java.util.Map;

/**
 * The transfer syntaxes that the toolkit knows, each a UID with the int constant that the toolkit
 * uses for it.
 */
public final class UID {

    public static final int ImplicitVRLittleEndian = 8193;
    public static final int ExplicitVRLittleEndian = 8194;
    public static final int ExplicitVRBigEndian = 8195;
    public static final int JPEGBaseline = 8196;
    public static final int JPEGLossless = 8197;
    public static final int JPEGLosslessFirstOrder = 8198;
    public static final int RLELossless = 8199;

    /**
     * Keyed by the exact UID string; a UID listed twice would keep only its last entry.
     */
    private static final Map<String, UID> ENTRIES = new HashMap<>();

    static {
        for (UID entry : new UID[] {
                new UID("1.2.840.10008.1.2", ImplicitVRLittleEndian),
                new UID("1.2.840.10008.1.2.1", ExplicitVRLittleEndian),
                new UID("1.2.840.10008.1.2.2", ExplicitVRBigEndian),
                new UID("1.2.840.10008.1.2.4.50", JPEGBaseline),
                new UID("1.2.840.10008.1.2.4.57", JPEGLossless),
                new UID("1.2.840.10008.1.2.4.70", JPEGLosslessFirstOrder),
                new UID("1.2.840.10008.1.2.5", RLELossless)}) {
            ENTRIES.put(entry.uid, entry);
        }
    }

    private final String uid;
    private final int constant;

    /**
     * Private, so the seven entries built in the static block are the only instances.
     */
    private UID(String uid, int constant) {
        this.uid = uid;
        this.constant = constant;
    }

    /**
     * Matching is exact, so a UID with trailing padding or spaces is not found and throws
     * UnknownUIDException; "1.2.840.10008.1.2.1", for example, gives the entry whose constant is
     * 8194.
     */
    public static UID getUIDEntry(String uid) throws UnknownUIDException {
        UID entry = ENTRIES.get(uid);
        if (entry == null) {
            throw new UnknownUIDException("unknown UID: " + uid);
        }
        return entry;
    }

    public int getConstant() {
        return constant;
    }
}
