package com.garberex.dicom.data;

/**
 * Photometric Interpretation (0028,0004): what the samples of a pixel mean.
 */
public enum PhotometricInterpretation {
    MONOCHROME1("MONOCHROME1"),
    MONOCHROME2("MONOCHROME2"),
    PALETTE_COLOR("PALETTE COLOR"),
    RGB("RGB"),
    YBR_FULL("YBR_FULL"),
    YBR_FULL_422("YBR_FULL_422"),
    YBR_PARTIAL_420("YBR_PARTIAL_420"),
    YBR_ICT("YBR_ICT"),
    YBR_RCT("YBR_RCT");

    private final String term;

    PhotometricInterpretation(String term) {
        this.term = term;
    }

    /**
     * The interpretation of a defined term; null for a term that is not one.
     */
    public static PhotometricInterpretation get(String term) {
        for (PhotometricInterpretation value : values()) {
            if (value.term.equals(term)) {
                return value;
            }
        }
        return null;
    }
}
