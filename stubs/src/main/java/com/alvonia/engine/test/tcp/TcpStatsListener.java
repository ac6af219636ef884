/*
 * Stand-in for the speed-test engine, which can't be had.
 */
package com.alvonia.engine.test.tcp;

import com.alvonia.insight.speedtest.common.test.TestTCPGeneric;

public interface TcpStatsListener {
    /** The bytes that all sockets moved in report n (from 0), one reporting interval each. */
    void reportTcpLocalStats(TestTCPGeneric test, int n, long bytes);

    /**
     * For uploads: the bytes that the server received over all sockets in each reporting
     * interval, the time those intervals count from, and the server's last byte time (ms).
     */
    void reportTcpRemoteStats(TestTCPGeneric test, int sockets, long startMs, long endMs, long[] bytesPerInterval);

    /** ms */
    void reportTcpStarttime(TestTCPGeneric test, long timeMs);

    void reportTcpEndtime(TestTCPGeneric test, long timeMs);
}
