/*
 * Stand-in for the InsightCore SDK's traceroute hop, which can't be had.
 */
package com.alvonia.insight.results.speedtest;

public class RouteElement {
    public int Hop;
    public String Host;
    /** ms */
    public double Latency;
}
