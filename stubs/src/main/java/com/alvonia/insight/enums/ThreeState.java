/*
 * Stand-in for the InsightCore SDK's three-valued state, which can't be had.
 */
package com.alvonia.insight.enums;

public enum ThreeState {
    Unknown, Enabled, Disabled
}
