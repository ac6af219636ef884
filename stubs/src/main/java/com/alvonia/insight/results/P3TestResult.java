/*
 * Stand-in for the InsightCore SDK's common test result, which can't be had: what every test
 * records, saved as JSON by DatabaseHelper.
 */
package com.alvonia.insight.results;

import com.alvonia.insight.data.BatteryInfo;
import com.alvonia.insight.data.DeviceInfo;
import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.data.MemoryInfo;
import com.alvonia.insight.data.QuestionAnswerPair;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.data.TrafficInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.enums.IpVersions;
import com.alvonia.insight.enums.MeasurementTypes;
import com.alvonia.insight.enums.NetworkGenerations;
import com.alvonia.insight.enums.SpeedtestEndStates;
import com.alvonia.insight.controller.RadioController;
import com.alvonia.insight.results.speedtest.MeasurementPoint;
import com.alvonia.insight.speedtest.SpeedtestEngineError;

public class P3TestResult {
    public String ProjectId;
    public String GUID;
    public TimeInfo TimeInfoOnStart;
    public TimeInfo TimeInfoOnEnd;
    public String TimestampOnStart;
    public String TimestampOnEnd;
    public BatteryInfo BatteryInfoOnStart;
    public BatteryInfo BatteryInfoOnEnd;
    public LocationInfo LocationInfoOnStart;
    public LocationInfo LocationInfoOnEnd;
    public MemoryInfo MemoryInfoOnStart;
    public MemoryInfo MemoryInfoOnEnd;
    public RadioInfo RadioInfoOnStart;
    public RadioInfo RadioInfoOnEnd;
    public TrafficInfo TrafficInfoOnStart;
    public TrafficInfo TrafficInfoOnEnd;
    public WifiInfo WifiInfoOnStart;
    public WifiInfo WifiInfoOnEnd;
    public DeviceInfo DeviceInfo;
    public MeasurementTypes MeasurementType = MeasurementTypes.Unknown;
    public SpeedtestEndStates TestEndState = SpeedtestEndStates.Unknown;
    public SpeedtestEngineError TestErrorReason = SpeedtestEngineError.OK;
    public boolean Success;
    public String Server = "";
    public IpVersions IpVersion = IpVersions.Unknown;
    /** ms */
    public long ConnectingTimeControlServer;
    public long ConnectingTimeTestServerControl;
    public long ConnectingTimeTestServerSockets;
    /** Shares of the points taken on each kind of network, 0 to 1 */
    public double RatShareUnknown;
    public double RatShare2G;
    public double RatShare3G;
    public double RatShare4G;
    public double RatShare5G;
    public double RatShareWiFi;
    public String Meta = "";
    public String CampaignId = "";
    public String SequenceID = "";
    public String CustomerID = "";
    public String IMEI = "";
    public String IMSI = "";
    public QuestionAnswerPair[] QuestionAnswerList = new QuestionAnswerPair[0];
    public String QuestionnaireName = "";

    public P3TestResult(String projectId, String guid) {
        ProjectId = projectId;
        GUID = guid;
    }

    /** Sets the RatShare fields from the points' networks; 5G when NR is connected. */
    public void calcRatShare(MeasurementPoint[] points) {
        RatShareUnknown = RatShare2G = RatShare3G = RatShare4G = RatShare5G = RatShareWiFi = 0;
        if (points == null || points.length == 0) {
            return;
        }
        double share = 1.0 / points.length;
        for (MeasurementPoint point : points) {
            NetworkGenerations generation = point.ConnectionType == ConnectionTypes.WiFi ? null
                    : "CONNECTED".equals(point.NrState) ? NetworkGenerations.Gen5
                    : RadioController.getNetworkGeneration(point.NetworkType);
            if (generation == null) {
                RatShareWiFi += share;
            } else if (generation == NetworkGenerations.Gen2) {
                RatShare2G += share;
            } else if (generation == NetworkGenerations.Gen3) {
                RatShare3G += share;
            } else if (generation == NetworkGenerations.Gen4) {
                RatShare4G += share;
            } else if (generation == NetworkGenerations.Gen5) {
                RatShare5G += share;
            } else {
                RatShareUnknown += share;
            }
        }
    }

    /** The median of sorted values. */
    static double median(double[] sorted) {
        int n = sorted.length;
        return n % 2 == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2;
    }
}
