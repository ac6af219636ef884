/*
 * Stand-in for the InsightCore SDK's test definitions, which can't be had.
 */
package com.alvonia.insight.speedtest.common.test;

public abstract class AbstractTest implements TestInterface {
    public TestServer server;

    @Override
    public TestServer getTestServer() {
        return server;
    }
}
