/*
 * Stand-in for the InsightCore SDK's ping types, which can't be had.
 */
package com.alvonia.insight.enums;

public enum PingTypes {
    Unknown, ICMP, TPing
}
