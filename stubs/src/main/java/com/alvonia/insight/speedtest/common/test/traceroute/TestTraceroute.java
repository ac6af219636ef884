/*
 * Stand-in for the InsightCore SDK's test definitions, which can't be had.
 */
package com.alvonia.insight.speedtest.common.test.traceroute;

import com.alvonia.insight.speedtest.common.test.AbstractTest;
import com.alvonia.insight.speedtest.common.test.TestEnum;

public class TestTraceroute extends AbstractTest {
    public int maxHops = 30;

    @Override
    public TestEnum getTestType() {
        return TestEnum.TEST_TRACEROUTE;
    }
}
