/*
 * Immutable group of six int counts, set once positionally and read from public final fields.
 */
package com.ellerel.pacs.gateway.sdk.types;

public class StudyCountResult {

    public final int d1;
    public final int d3;
    public final int w1;
    public final int m1;
    public final int y1;
    public final int any;

    /**
     * All six parameters are ints, so the compiler cannot detect arguments given in the wrong
     * order.
     */
    public StudyCountResult(int d1, int d3, int w1, int m1, int y1, int any) {
        this.d1 = d1;
        this.d3 = d3;
        this.w1 = w1;
        this.m1 = m1;
        this.y1 = y1;
        this.any = any;
    }
}
