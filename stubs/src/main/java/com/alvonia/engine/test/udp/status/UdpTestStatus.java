/*
 * Stand-in for the speed-test engine, which can't be had.
 */
package com.alvonia.engine.test.udp.status;

public enum UdpTestStatus {
    UNKNOWN, RUNNING, FINISHED, TIMEOUT
}
