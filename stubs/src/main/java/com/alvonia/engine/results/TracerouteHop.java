/*
 * Stand-in for the speed-test engine, which can't be had.
 */
package com.alvonia.engine.results;

/** One reply on the way to the server. */
public class TracerouteHop {
    public String host;
    /** ms */
    public double latency;
}
