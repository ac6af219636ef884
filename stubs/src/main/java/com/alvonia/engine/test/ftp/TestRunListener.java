/*
 * Stand-in for the speed-test engine, which can't be had.
 */
package com.alvonia.engine.test.ftp;

import com.alvonia.insight.speedtest.common.test.ftp.TestFTPGeneric;

public interface TestRunListener {
    /** ms that a NOOP on the control connection took */
    void reportFtpNOOP(TestFTPGeneric test, long durationMs);

    /** The bytes moved in report n (from 0), one reporting interval each. */
    void reportFtpLocalStats(TestFTPGeneric test, int n, long bytes);

    /** For uploads: the bytes the server stored in each reporting interval, and its span (ms). */
    void reportFtpRemoteStats(TestFTPGeneric test, int n, long startMs, long endMs, long[] bytesPerInterval);

    /** ms */
    void reportFtpStarttime(TestFTPGeneric test, long timeMs);

    void reportFtpEndtime(TestFTPGeneric test, long timeMs);
}
