/*
 * Stand-in for the InsightCore SDK's latency point, which can't be had.
 */
package com.alvonia.insight.results.speedtest;

public class MeasurementPointLatency extends MeasurementPoint {
    /** ms, -1 without a reply */
    public int Rtt = -1;
}
