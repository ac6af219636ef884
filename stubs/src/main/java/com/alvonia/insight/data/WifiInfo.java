/*
 * Stand-in for the InsightCore SDK's Wi-Fi state, which can't be had.
 */
package com.alvonia.insight.data;

public class WifiInfo {
    /** SSID of the connected network without quotes, empty when none */
    public String WifiSSID = "";
    public String WifiBSSID = "";
    /** dBm, 0 when not connected */
    public int WifiRxLev;
}
