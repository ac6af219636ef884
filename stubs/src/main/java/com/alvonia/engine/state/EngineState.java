/*
 * Stand-in for the speed-test engine, which can't be had.
 */
package com.alvonia.engine.state;

public enum EngineState {
    INIT_TEST, END, ERROR, ABORTED
}
