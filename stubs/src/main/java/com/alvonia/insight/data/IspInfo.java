/*
 * Stand-in for the InsightCore SDK's ISP lookup, which can't be had.
 */
package com.alvonia.insight.data;

public class IspInfo {
    public boolean SuccessfulIspLookup;
    /** the public address that the GeoIP service saw */
    public String Ip = "";
    public String IspName = "";
}
