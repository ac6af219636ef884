/*
 * Stand-in for the speed-test engine, which can't be had.
 */
package com.alvonia.engine.test.tcp;

import com.alvonia.insight.speedtest.common.test.TestTCPGeneric;

public interface TcpStatsListener {
    /** The bytes that all sockets moved in report n (from 0), one reporting interval each. */
    void reportTcpLocalStats(TestTCPGeneric test, int n, long bytes);

    /**
     * For uploads: the bytes that the server received in each reporting interval from its first
     * byte on, over all sockets, and the server's first and last byte times (ms).
     */
    void reportTcpRemoteStats(TestTCPGeneric test, int sockets, long startMs, long endMs, long[] bytesPerInterval);

    /** ms */
    void reportTcpStarttime(TestTCPGeneric test, long timeMs);

    void reportTcpEndtime(TestTCPGeneric test, long timeMs);
}
