/*
 * Stand-in for the speed-test engine, which can't be had.
 */
package com.alvonia.engine.state;

public enum EngineDetailedState {
    CONTROL_CONNECTING, CONTROL_REQUEST
}
