/*
 * Stand-in for the InsightCore SDK's latency result, which can't be had.
 */
package com.alvonia.insight.results;

import com.alvonia.insight.enums.PingTypes;
import com.alvonia.insight.enums.ScreenStates;
import com.alvonia.insight.results.speedtest.MeasurementPointLatency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LatencyResult extends P3TestResult {
    public String LtrId = "";
    public int Pings;
    /** ms between two pings */
    public int Pause;
    public int SuccessfulPings;
    public PingTypes PingType = PingTypes.Unknown;
    public ScreenStates ScreenStateOnStart = ScreenStates.Unknown;
    public ScreenStates ScreenStateOnEnd = ScreenStates.Unknown;
    /** ms */
    public long DurationOverall;
    public long DurationOverallNoSleep;
    public String AirportCode = "";
    public MeasurementPointLatency[] MeasurementPoints = new MeasurementPointLatency[0];
    /** ms, over the points with a reply; -1 without any */
    public int RttMin = -1;
    public int RttMax = -1;
    public double RttAvg = -1;
    public double RttMed = -1;
    /** ms: mean difference of consecutive round trip times */
    public double Jitter = -1;

    public LatencyResult(String projectId, String guid) {
        super(projectId, guid);
    }

    public void calculateStats(List<MeasurementPointLatency> points) {
        MeasurementPoints = points.toArray(new MeasurementPointLatency[0]);
        List<Integer> rtts = new ArrayList<>();
        for (MeasurementPointLatency point : points) {
            if (point.Rtt >= 0) {
                rtts.add(point.Rtt);
            }
        }
        if (rtts.isEmpty()) {
            RttMin = RttMax = -1;
            RttAvg = RttMed = Jitter = -1;
            return;
        }
        double[] sorted = new double[rtts.size()];
        double sum = 0;
        double jitter = 0;
        for (int i = 0; i < rtts.size(); i++) {
            sorted[i] = rtts.get(i);
            sum += sorted[i];
            if (i > 0) {
                jitter += Math.abs(rtts.get(i) - rtts.get(i - 1));
            }
        }
        Arrays.sort(sorted);
        RttMin = (int) sorted[0];
        RttMax = (int) sorted[sorted.length - 1];
        RttAvg = sum / sorted.length;
        RttMed = median(sorted);
        Jitter = rtts.size() > 1 ? jitter / (rtts.size() - 1) : 0;
    }
}
