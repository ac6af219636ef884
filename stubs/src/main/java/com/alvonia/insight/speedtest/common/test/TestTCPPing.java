/*
 * Stand-in for the InsightCore SDK's test definitions, which can't be had.
 */
package com.alvonia.insight.speedtest.common.test;

public class TestTCPPing extends AbstractTest {
    public int count = 10;
    /** ms between two pings */
    public int sleep = 500;

    @Override
    public TestEnum getTestType() {
        return TestEnum.TEST_TCPPING;
    }
}
