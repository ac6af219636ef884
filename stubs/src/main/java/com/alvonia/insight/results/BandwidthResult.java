/*
 * Stand-in for the InsightCore SDK's throughput result, which can't be had.
 */
package com.alvonia.insight.results;

import com.alvonia.insight.enums.MeasurementDirections;
import com.alvonia.insight.results.speedtest.MeasurementPointThroughput;

import java.util.Arrays;
import java.util.List;

public class BandwidthResult extends P3TestResult {
    public String BwrId = "";
    public MeasurementDirections MeasurementDirection = MeasurementDirections.Unknown;
    /** ms a duration test was to take, bytes a size test was to move */
    public int MeasurementLength;
    public int MeasurementBytes;
    public int TestSockets;
    /** ms the transfer took */
    public int MeasurementDuration;
    public long BytesTransmitted;
    public MeasurementPointThroughput[] MeasurementPoints = new MeasurementPointThroughput[0];
    /** bit/s over the points; 0 without any */
    public int ThroughputRateMin;
    public int ThroughputRateMax;
    public double ThroughputRateAvg;
    public double ThroughputRateMed;

    public BandwidthResult(String projectId, String guid) {
        super(projectId, guid);
    }

    public void calculateStats(List<MeasurementPointThroughput> points) {
        MeasurementPoints = points.toArray(new MeasurementPointThroughput[0]);
        if (points.isEmpty()) {
            return;
        }
        double[] sorted = new double[points.size()];
        double sum = 0;
        for (int i = 0; i < sorted.length; i++) {
            sorted[i] = points.get(i).ThroughputRate;
            sum += sorted[i];
        }
        Arrays.sort(sorted);
        ThroughputRateMin = (int) sorted[0];
        ThroughputRateMax = (int) sorted[sorted.length - 1];
        ThroughputRateAvg = sum / sorted.length;
        ThroughputRateMed = median(sorted);
    }
}
