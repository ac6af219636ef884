/*
 * Stand-in for the InsightCore SDK's storage state, which can't be had.
 */
package com.alvonia.insight.data;

public class StorageInfo {
    /** bytes of the internal storage */
    public long StorageInternalSize;
    public long StorageInternalAvailable;
}
