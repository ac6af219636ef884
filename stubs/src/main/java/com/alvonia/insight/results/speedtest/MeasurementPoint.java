/*
 * Stand-in for the InsightCore SDK's measurement points, which can't be had: the radio state of a
 * point.
 */
package com.alvonia.insight.results.speedtest;

import com.alvonia.insight.enums.ConnectionTypes;

public class MeasurementPoint {
    /** ms since the start of the test */
    public long Delta;
    public ConnectionTypes ConnectionType = ConnectionTypes.Unknown;
    public int NetworkType;
    public boolean NrAvailable;
    public String NrState = "NONE";
    public int RxLev;
}
