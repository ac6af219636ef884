/*
 * Stand-in for the InsightCore SDK's connection types, which can't be had.
 */
package com.alvonia.insight.enums;

public enum ConnectionTypes {
    Unknown, WiFi, Mobile
}
