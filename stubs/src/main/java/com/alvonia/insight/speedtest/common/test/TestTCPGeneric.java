/*
 * Stand-in for the InsightCore SDK's test definitions, which can't be had.
 */
package com.alvonia.insight.speedtest.common.test;

public abstract class TestTCPGeneric extends AbstractTest {
    public int testSockets = 1;
    /** ms between two reports of the bytes moved */
    public long reportingInterval = 1000;
}
