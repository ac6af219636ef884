/*
 * Stand-in for the speed-test engine, which can't be had.
 */
package com.alvonia.engine;

import com.alvonia.engine.state.EngineDetailedState;
import com.alvonia.engine.state.EngineState;
import com.alvonia.engine.state.TestReportState;
import com.alvonia.engine.test.EngineTest;
import com.alvonia.insight.speedtest.common.test.TestInterface;

public interface EngineListener {
    void engineStateChanged(EngineState state);

    void engineReportDetailedState(EngineDetailedState state);

    void engineReportMessage(EngineError error, String message);

    /** The configuration as the control server left it. */
    void engineUpdateConfig(EngineConfig config);

    /** Asked once the tests know their server; false runs none. */
    boolean runForegroundTests(EngineTest[] tests);

    void testReportError(TestInterface test, EngineError error, String message);

    void testReportState(TestInterface test, TestReportState state);
}
