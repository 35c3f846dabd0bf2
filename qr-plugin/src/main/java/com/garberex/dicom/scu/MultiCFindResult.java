/*
 * Wraps the answers of one C-FIND and returns the very array it was built with.
 */
package com.garberex.dicom.scu;

/**
 * The answers of one C-FIND.
 */
public class MultiCFindResult {

    private final CFindItemResult[] results;

    MultiCFindResult(CFindItemResult[] results) {
        this.results = results;
    }

    public CFindItemResult[] getResults() {
        return results;
    }
}
