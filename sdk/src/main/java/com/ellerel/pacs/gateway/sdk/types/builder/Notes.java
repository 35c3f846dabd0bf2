/*
 * Three constants with ordinals 0, 1 and 2 in declared order.
 */
package com.ellerel.pacs.gateway.sdk.types.builder;

public enum Notes {
    NO_REPORT,
    REPORT_EXISTS,
    NOT_SUPPORTED
}
