/*
 * Stand-in for the InsightCore SDK's app usage session, which can't be had: one foreground
 * session of an app.
 */
package com.alvonia.insight.results;

import com.alvonia.insight.data.BatteryInfo;
import com.alvonia.insight.data.TimeInfo;

public class AppUsageSessionResult {
    public String PackageName;
    public TimeInfo TimeInfoOnStart;
    public TimeInfo TimeInfoOnEnd;
    public BatteryInfo BatteryInfoOnStart;
    public BatteryInfo BatteryInfoOnEnd;
    public long SessionTotalRxBytes;
    public long SessionTotalTxBytes;
}
