/*
 * Stand-in for the InsightCore SDK's speed test result, which can't be had: a latency, a download
 * and an upload part, and the route to the server.
 */
package com.alvonia.insight.results;

import com.alvonia.insight.data.BatteryInfo;
import com.alvonia.insight.data.DeviceInfo;
import com.alvonia.insight.data.IspInfo;
import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.data.MemoryInfo;
import com.alvonia.insight.data.QuestionAnswerPair;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.StorageInfo;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.data.TrafficInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.enums.SpeedtestEndStates;
import com.alvonia.insight.results.speedtest.RouteElement;
import com.alvonia.insight.utils.JsonUtils;

public class SpeedtestResult implements Cloneable {

    public static class TraceRoutePart {
        public RouteElement[] Route = new RouteElement[0];
    }

    public String ProjectId;
    public String SessionId;
    public String TestTimestamp;
    public TimeInfo TimeInfoOnStart;
    public TimeInfo TimeInfoOnEnd;
    public DeviceInfo DeviceInfo;
    public StorageInfo StorageInfo;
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
    public IspInfo IspInfo = new IspInfo();
    public SpeedtestEndStates SpeedtestEndState = SpeedtestEndStates.Unknown;
    public LatencyResult LatencyTest;
    public BandwidthResult DownloadTest;
    public BandwidthResult UploadTest;
    public TraceRoutePart TraceRoute = new TraceRoutePart();
    public QuestionAnswerPair[] QuestionAnswerList = new QuestionAnswerPair[0];
    public String QuestionnaireName = "";

    public SpeedtestResult(String projectId, String sessionId) {
        ProjectId = projectId;
        SessionId = sessionId;
        LatencyTest = new LatencyResult(projectId, null);
        DownloadTest = new BandwidthResult(projectId, null);
        UploadTest = new BandwidthResult(projectId, null);
    }

    /** A deep copy. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return JsonUtils.fromJson(JsonUtils.toJson(this), SpeedtestResult.class);
    }
}
