/*
 * Stand-in for the InsightCore SDK's test definitions, which can't be had.
 */
package com.alvonia.insight.speedtest.common.test;

public abstract class TestTCPGenericFixedSize extends TestTCPGeneric {
    /** bytes over all sockets */
    public long payloadsize = 10000000;
}
