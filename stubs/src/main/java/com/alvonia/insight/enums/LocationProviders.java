/*
 * Stand-in for the InsightCore SDK's location providers, which can't be had.
 */
package com.alvonia.insight.enums;

public enum LocationProviders {
    Unknown, Gps, Network
}
