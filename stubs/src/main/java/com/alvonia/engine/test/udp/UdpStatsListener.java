/*
 * Stand-in for the speed-test engine, which can't be had.
 */
package com.alvonia.engine.test.udp;

import com.alvonia.engine.test.udp.status.UdpTestStatusProvider;
import com.alvonia.insight.speedtest.common.progress.udp.ProgressUDPStatusSlot;
import com.alvonia.insight.speedtest.common.test.udp.TestUDPFixedGeneric;

public interface UdpStatsListener {
    /** ms that the welcome package took there and back */
    void reportUDPWelcomePackageDelays(TestUDPFixedGeneric test, long welcomeDelayMs);

    /**
     * What the client received: the whole test so far, and intervals from slotOffset on
     * (each pkgInterval long, from the test's start).
     */
    void reportUDPLocalStats(TestUDPFixedGeneric test, UdpTestStatusProvider status, ProgressUDPStatusSlot overall, int slotOffset, ProgressUDPStatusSlot[] slots);

    /** What the server received, likewise. */
    void reportUDPRemoteStats(TestUDPFixedGeneric test, UdpTestStatusProvider status, ProgressUDPStatusSlot overall, int slotOffset, ProgressUDPStatusSlot[] slots);
}
