/*
 * Stand-in for the InsightCore SDK's test definitions, which can't be had.
 */
package com.alvonia.insight.speedtest.common.test;

public abstract class TestTCPGenericFixedDuration extends TestTCPGeneric {
    /** ms */
    public long measureLength = 10000;
}
