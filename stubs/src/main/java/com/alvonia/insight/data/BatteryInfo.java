/*
 * Stand-in for the InsightCore SDK's battery state, which can't be had.
 */
package com.alvonia.insight.data;

public class BatteryInfo {
    /** percent, -1 when unknown */
    public float BatteryLevel = -1;
}
