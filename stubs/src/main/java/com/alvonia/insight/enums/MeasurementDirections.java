/*
 * Stand-in for the InsightCore SDK's measurement directions, which can't be had.
 */
package com.alvonia.insight.enums;

public enum MeasurementDirections {
    Unknown, Downlink, Uplink, Simultaneous
}
