/*
 * Stand-in for the InsightCore SDK's IP versions, which can't be had.
 */
package com.alvonia.insight.enums;

public enum IpVersions {
    Unknown, IPv4, IPv6
}
