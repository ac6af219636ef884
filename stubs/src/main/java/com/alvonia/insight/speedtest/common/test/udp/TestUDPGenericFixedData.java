/*
 * Stand-in for the InsightCore SDK's test definitions, which can't be had.
 */
package com.alvonia.insight.speedtest.common.test.udp;

/** A fixed number of packages each way. */
public abstract class TestUDPGenericFixedData extends TestUDPFixedGeneric {
    public int packageCntDown;
    public int packageCntUp;
}
