/*
 * Stand-in for the speed-test engine, which can't be had.
 */
package com.alvonia.engine;

public enum EngineError {
    CONTROL_SERVER_UNREACHABLE, TEST_SERVER_UNREACHABLE, TEST_FAILED, TIMEOUT
}
