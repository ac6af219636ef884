/*
 * Stand-in for the InsightCore SDK's test listener, which can't be had.
 */
package com.alvonia.insight.speedtest;

public interface ISpeedtestListener {
    /** The third value is the expected length of the stage in ms. */
    void onTestStatusChanged(SpeedtestEngineStatus status, SpeedtestEngineError error, long remainingTimeMs);

    void onPingProgress(float progress, int pingMs);

    /** The rate in bit/s. */
    void onTransferProgress(float progress, int throughputRate);

    void onTransferProgressRemote(float progress, int throughputRateRemote);
}
