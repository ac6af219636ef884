/*
 * Stand-in for the InsightCore SDK's test definitions, which can't be had.
 */
package com.alvonia.insight.speedtest.common.test;

public interface TestInterface {
    TestEnum getTestType();

    /** The server the test runs against; the engine fills it in from the control server. */
    TestServer getTestServer();
}
