/*
 * Stand-in for the InsightCore SDK's helpers that turn engine reports into measurement points,
 * which can't be had.
 */
package com.alvonia.insight.speedtest;

import com.alvonia.engine.EngineError;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.results.speedtest.MeasurementPoint;
import com.alvonia.insight.results.speedtest.MeasurementPointLatency;
import com.alvonia.insight.results.speedtest.MeasurementPointThroughput;
import com.alvonia.insight.results.speedtest.MeasurementPointUdpThroughput;

import java.util.ArrayList;
import java.util.List;

public class SpeedtestResultFactory {

    public static SpeedtestEngineError toSpeedtestEngineError(EngineError error) {
        if (error == null) {
            return SpeedtestEngineError.OK;
        }
        switch (error) {
            case CONTROL_SERVER_UNREACHABLE:
                return SpeedtestEngineError.CONTROL_SERVER_UNREACHABLE;
            case TEST_SERVER_UNREACHABLE:
                return SpeedtestEngineError.TEST_SERVER_UNREACHABLE;
            case TIMEOUT:
                return SpeedtestEngineError.TIMEOUT;
            default:
                return SpeedtestEngineError.TEST_FAILED;
        }
    }

    private static <T extends MeasurementPoint> T withRadio(T point, RadioInfo radio, long elapsed) {
        point.Delta = elapsed;
        if (radio != null) {
            point.ConnectionType = radio.ConnectionType;
            point.NetworkType = radio.NetworkType;
            point.NrAvailable = radio.NrAvailable;
            point.NrState = radio.NrState;
            point.RxLev = radio.RXLevel;
        }
        return point;
    }

    /** The bytes of one interval of intervalMs as a point at elapsed ms; null for no interval. */
    public static MeasurementPointThroughput createThroughputPoint(long bytes, long intervalMs, RadioInfo radio, WifiInfo wifi, long elapsed) {
        if (intervalMs <= 0 || bytes < 0) {
            return null;
        }
        MeasurementPointThroughput point = withRadio(new MeasurementPointThroughput(), radio, elapsed);
        point.BytesTransmitted = bytes;
        point.ThroughputRate = (int) Math.min(Integer.MAX_VALUE, bytes * 8 * 1000 / intervalMs);
        point.WifiRxLev = wifi == null ? 0 : wifi.WifiRxLev;
        return point;
    }

    /** A round trip of rttMs as a point at elapsed ms; null without a round trip. */
    public static MeasurementPointLatency createLatencyPoint(long rttMs, RadioInfo radio, long elapsed) {
        if (rttMs < 0) {
            return null;
        }
        MeasurementPointLatency point = withRadio(new MeasurementPointLatency(), radio, elapsed);
        point.Rtt = (int) rttMs;
        return point;
    }

    /** Package times in ns, the jitter sum in ns; the point lies at time ms. */
    public static MeasurementPointUdpThroughput createUdpThroughputPoint(long firstPkgTime, long lastPkgTime, int pkgSize, int pkgsReceived,
                                                                         long jitterSum, int jitterPkgCnt, RadioInfo radio, WifiInfo wifi, int time) {
        MeasurementPointUdpThroughput point = withRadio(new MeasurementPointUdpThroughput(), radio, time);
        point.PackagesReceived = pkgsReceived;
        point.Duration = Math.max(0, (lastPkgTime - firstPkgTime) / 1000000);
        if (point.Duration > 0) {
            point.ThroughputRate = (int) Math.min(Integer.MAX_VALUE, (long) pkgSize * pkgsReceived * 8 * 1000 / point.Duration);
        }
        point.Jitter = jitterPkgCnt > 0 ? jitterSum / 1e6 / jitterPkgCnt : 0;
        point.WifiRxLev = wifi == null ? 0 : wifi.WifiRxLev;
        return point;
    }

    private static <T> T at(int index, List<T> samples, T none) {
        if (samples == null || samples.isEmpty()) {
            return none;
        }
        return samples.get(Math.max(0, Math.min(samples.size() - 1, index)));
    }

    /** The sample taken at or before timeMs, samples being intervalMs apart from 0. */
    public static RadioInfo getRadioInfoAt(int timeMs, int intervalMs, List<RadioInfo> samples) {
        return at(intervalMs > 0 ? timeMs / intervalMs : 0, samples, new RadioInfo());
    }

    public static WifiInfo getWifiInfoAt(int timeMs, int intervalMs, List<WifiInfo> samples) {
        return at(intervalMs > 0 ? timeMs / intervalMs : 0, samples, new WifiInfo());
    }

    /** The sample taken nearest to timeMs. */
    public static RadioInfo getNearestRadioInfo(int timeMs, int intervalMs, List<RadioInfo> samples) {
        return at(intervalMs > 0 ? Math.round(timeMs / (float) intervalMs) : 0, samples, new RadioInfo());
    }

    public static WifiInfo getNearestWifiInfo(int timeMs, int intervalMs, List<WifiInfo> samples) {
        return at(intervalMs > 0 ? Math.round(timeMs / (float) intervalMs) : 0, samples, new WifiInfo());
    }

    /** Pads the list with nulls to at least size elements. */
    public static <T> void ensureSize(ArrayList<T> list, int size) {
        while (list.size() < size) {
            list.add(null);
        }
    }
}
