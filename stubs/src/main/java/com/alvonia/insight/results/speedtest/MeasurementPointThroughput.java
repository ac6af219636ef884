/*
 * Stand-in for the InsightCore SDK's throughput point, which can't be had.
 */
package com.alvonia.insight.results.speedtest;

public class MeasurementPointThroughput extends MeasurementPoint {
    public long BytesTransmitted;
    /** bit/s */
    public int ThroughputRate;
    public int WifiRxLev;
}
