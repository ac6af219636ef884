/*
 * Stand-in for the speed-test engine, which can't be had.
 */
package com.alvonia.engine.state;

public enum TestReportState {
    CONNECT, REGISTER, SETUP_SOCKETS, RUNNING, FINISHED
}
