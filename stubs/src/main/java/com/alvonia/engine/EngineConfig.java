/*
 * Stand-in for the speed-test engine, which can't be had.
 */
package com.alvonia.engine;

import com.alvonia.engine.test.EngineTest;

public class EngineConfig {
    /** host of the control server */
    public String controlServer;
    public boolean customPortEnabled;
    /** port of the control and test servers; 0 for the engine's default */
    public int tcpPort;
    /** recorded; this stand-in speaks plain TCP */
    public boolean useTls;
    public boolean useIpv6;
    /** ms to connect and to wait for an answer */
    public int timeout = 10000;
    /** run one after the other */
    public EngineTest[] foregroundTests = new EngineTest[0];
    /** run beside the foreground tests */
    public EngineTest[] backgroundTests = new EngineTest[0];
}
