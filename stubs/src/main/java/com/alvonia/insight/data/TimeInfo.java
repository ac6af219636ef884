/*
 * Stand-in for the InsightCore SDK's time stamp, which can't be had.
 */
package com.alvonia.insight.data;

public class TimeInfo {
    public long TimestampMillis;
    /** yyyy-MM-dd HH:mm:ss.SSS, local time */
    public String TimestampTableau = "";
    public int year;
    /** 1 to 12 */
    public int month;
    public int day;
}
