/*
 * Stand-in for the InsightCore SDK's memory state, which can't be had.
 */
package com.alvonia.insight.data;

public class MemoryInfo {
    /** bytes */
    public long TotalMemory;
    public long AvailableMemory;
    public boolean LowMemory;
}
