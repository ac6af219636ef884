/*
 * Stand-in for the InsightCore SDK's test definitions, which can't be had.
 */
package com.alvonia.insight.speedtest.common.test.udp;

/** Packages of pkgSize bytes, paced at ten per pkgInterval ms, which is also a report's span. */
public class UDPPackageDefinition {
    public int pkgSize = 1000;
    public int pkgInterval = 1000;
}
