/*
 * Stand-in for the InsightCore SDK's screen states, which can't be had.
 */
package com.alvonia.insight.enums;

public enum ScreenStates {
    Unknown, On, Off
}
