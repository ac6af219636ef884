/*
 * Stand-in for the InsightCore SDK's UDP throughput point, which can't be had: one interval of
 * received packages.
 */
package com.alvonia.insight.results.speedtest;

public class MeasurementPointUdpThroughput extends MeasurementPoint {
    public int PackagesReceived;
    /** ms between the interval's first and last package */
    public long Duration;
    /** bit/s */
    public int ThroughputRate;
    /** ms: mean difference in transit time of consecutive packages */
    public double Jitter;
    public int WifiRxLev;
}
