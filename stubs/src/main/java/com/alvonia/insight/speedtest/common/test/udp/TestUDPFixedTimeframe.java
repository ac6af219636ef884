/*
 * Stand-in for the InsightCore SDK's test definitions, which can't be had.
 */
package com.alvonia.insight.speedtest.common.test.udp;

import com.alvonia.insight.speedtest.common.test.TestEnum;

/** Packages each way for a fixed time. */
public class TestUDPFixedTimeframe extends TestUDPFixedGeneric {
    /** ms */
    public long timeframeDown;
    /** ms */
    public long timeframeUp;

    @Override
    public TestEnum getTestType() {
        return TestEnum.TEST_UDP_FIXEDTIMEFRAME;
    }
}
