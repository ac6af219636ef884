/*
 * Stand-in for the InsightCore SDK's test status, which can't be had.
 */
package com.alvonia.insight.speedtest;

public enum SpeedtestEngineStatus {
    CONNECT_CONTROL, REQUEST, CONNECT, REGISTER, INIT, RUN, REGISTER_PING, PING, REGISTER_DOWN, INIT_DOWN, DOWN,
    REGISTER_UP, INIT_UP, UP, END, ERROR, ABORTED
}
