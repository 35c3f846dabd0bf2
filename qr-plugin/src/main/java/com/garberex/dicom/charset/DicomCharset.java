package com.garberex.dicom.charset;

/**
 * One character set of a dataset, by its Specific Character Set (0008,0005) defined term, e.g.
 * "ISO_IR 100".
 */
public class DicomCharset {

    private final String term;

    public DicomCharset(String term) {
        this.term = term;
    }

    public String getTerm() {
        return term;
    }
}
