/*
 * Stand-in for the InsightCore SDK's UDP throughput result, which can't be had. The client side
 * is what the client received (pkgDown), the server side what the server received (pkgUp).
 */
package com.alvonia.insight.results;

import com.alvonia.engine.test.udp.status.UdpTestStatus;
import com.alvonia.insight.enums.MeasurementDirections;
import com.alvonia.insight.results.speedtest.MeasurementPointUdpThroughput;

import java.util.List;

public class UdpThroughputResult extends P3TestResult {

    /** Figures over one side's points. */
    public static class SideStats {
        /** bit/s over the points' package bytes and durations */
        public int ThroughputRateAvg;
        public int ThroughputRateMax;
        /** ms */
        public double JitterAvg;
        /** share of the sent packages that did not arrive, 0 to 1; -1 when not known */
        public double PackageLoss = -1;
        public MeasurementPointUdpThroughput[] MeasurementPoints = new MeasurementPointUdpThroughput[0];
    }

    public String UdpId = "";
    public MeasurementDirections MeasurementDirection = MeasurementDirections.Unknown;
    public UdpTestStatus UDPTestStatus = UdpTestStatus.UNKNOWN;
    public int MeasurementPackageSizeClient;
    public int MeasurementPackageSizeServer;
    public int MeasurementPackagesClient;
    public int MeasurementPackagesServer;
    /** ms */
    public long MeasurementLengthClient;
    public long MeasurementLengthServer;
    public long MeasurementDurationClient;
    public long MeasurementDurationServer;
    public long WelcomePackageDelay;
    public int OverallPackagesReceivedClient;
    public int OverallPackagesReceivedServer;
    public int OverallJitterPackagesCountClient;
    public int OverallJitterPackagesCountServer;
    /** ns */
    public long OverallJitterSumClient;
    public long OverallJitterSumServer;
    public SideStats ClientStats = new SideStats();
    public SideStats ServerStats = new SideStats();

    public UdpThroughputResult(String projectId, String guid) {
        super(projectId, guid);
    }

    public void calculateClientStats(List<MeasurementPointUdpThroughput> points) {
        ClientStats = stats(points, MeasurementPackagesClient, OverallPackagesReceivedClient, OverallJitterSumClient, OverallJitterPackagesCountClient);
    }

    public void calculateServerStats(List<MeasurementPointUdpThroughput> points) {
        ServerStats = stats(points, MeasurementPackagesServer, OverallPackagesReceivedServer, OverallJitterSumServer, OverallJitterPackagesCountServer);
    }

    private static SideStats stats(List<MeasurementPointUdpThroughput> points, int sent, int received, long jitterSum, int jitterCount) {
        SideStats stats = new SideStats();
        stats.MeasurementPoints = points.toArray(new MeasurementPointUdpThroughput[0]);
        double sum = 0;
        int counted = 0;
        for (MeasurementPointUdpThroughput point : points) {
            if (point != null && point.Duration > 0) {
                sum += point.ThroughputRate;
                counted++;
                stats.ThroughputRateMax = Math.max(stats.ThroughputRateMax, point.ThroughputRate);
            }
        }
        stats.ThroughputRateAvg = counted > 0 ? (int) (sum / counted) : 0;
        stats.JitterAvg = jitterCount > 0 ? jitterSum / 1e6 / jitterCount : 0;
        if (sent > 0) {
            stats.PackageLoss = Math.max(0, 1 - received / (double) sent);
        }
        return stats;
    }
}
