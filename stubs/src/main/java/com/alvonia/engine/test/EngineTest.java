/*
 * Stand-in for the speed-test engine, which can't be had.
 */
package com.alvonia.engine.test;

import com.alvonia.engine.SpeedtestEngine;
import com.alvonia.engine.state.TestReportState;
import com.alvonia.insight.speedtest.common.test.TestInterface;

import java.io.IOException;

public abstract class EngineTest {

    private final TestInterface test;

    protected EngineTest(TestInterface test) {
        this.test = test;
    }

    public TestInterface getTest() {
        return test;
    }

    /** Runs the test on the engine's thread; throws when it fails or is cancelled. */
    public abstract void run(SpeedtestEngine engine) throws IOException;

    protected void state(SpeedtestEngine engine, TestReportState state) {
        engine.getListener().testReportState(getTest(), state);
    }

    /** The reporting intervals in a length of ms, the last one maybe cut short; at least one. */
    protected static int intervals(long length, long interval) {
        return (int) Math.max(1, (length + interval - 1) / interval);
    }

    protected String server() {
        return getTest().getTestServer().ips[0];
    }
}
