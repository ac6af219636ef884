/*
 * Stand-in for the InsightCore SDK's test errors, which can't be had.
 */
package com.alvonia.insight.speedtest;

public enum SpeedtestEngineError {
    OK, CONTROL_SERVER_UNREACHABLE, TEST_SERVER_UNREACHABLE, TEST_FAILED, TIMEOUT
}
