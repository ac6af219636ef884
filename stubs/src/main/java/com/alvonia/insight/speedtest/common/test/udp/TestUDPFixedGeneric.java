/*
 * Stand-in for the InsightCore SDK's test definitions, which can't be had.
 */
package com.alvonia.insight.speedtest.common.test.udp;

import com.alvonia.insight.speedtest.common.test.AbstractTest;

/** UDP packages that the client receives (pkgDown) and that the server receives (pkgUp). */
public abstract class TestUDPFixedGeneric extends AbstractTest {
    public UDPPackageDefinition pkgDown;
    public UDPPackageDefinition pkgUp;
}
