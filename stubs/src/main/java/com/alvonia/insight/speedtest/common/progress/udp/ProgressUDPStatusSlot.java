/*
 * Stand-in for the InsightCore SDK's UDP progress, which can't be had: the packages one side
 * received in one interval, or in the whole test so far.
 */
package com.alvonia.insight.speedtest.common.progress.udp;

public class ProgressUDPStatusSlot {
    /** ns, System.nanoTime of the receiving side */
    public long firstPkgTime;
    public long lastPkgTime;
    public int pkgsReceived;
    /** ns: the sum of the differences in transit time of consecutive packages */
    public long jitterSum;
    public int jitterPkgCnt;
}
