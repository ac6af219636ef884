/*
 * Stand-in for the speed-test engine, which can't be had.
 */
package com.alvonia.engine.test.ping;

import com.alvonia.insight.speedtest.common.test.TestTCPPing;

public interface TcpPingListener {
    /** The round trip of ping number n (from 0) in ms. */
    void reportPingTime(TestTCPPing test, int n, long rttMs);
}
