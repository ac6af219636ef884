/*
 * Stand-in for the InsightCore SDK's traffic counters, which can't be had.
 */
package com.alvonia.insight.data;

public class TrafficInfo {
    /** bytes since boot, all apps */
    public long TrafficRx;
    public long TrafficTx;
}
