/*
 * Stand-in for the speed-test engine, which can't be had.
 */
package com.alvonia.engine.test.traceroute;

import com.alvonia.engine.results.TracerouteResult;
import com.alvonia.insight.speedtest.common.test.TestInterface;

public interface TracerouteListener {
    /** One hop. */
    void reportTracerouteResult(TestInterface test, TracerouteResult result);
}
