/*
 * Stand-in for the InsightCore SDK's test definitions, which can't be had.
 */
package com.alvonia.insight.speedtest.common.test.udp;

import com.alvonia.insight.speedtest.common.test.TestEnum;

public class TestUDPFixedReceiveData extends TestUDPGenericFixedData {
    @Override
    public TestEnum getTestType() {
        return TestEnum.TEST_UDP_FIXEDRECEIVEDATA;
    }
}
