/*
 * Stand-in for the InsightCore SDK's last stage a test reached, which can't be had.
 */
package com.alvonia.insight.enums;

public enum SpeedtestEndStates {
    Unknown, ConnectingToControlServer, ConnectedToControlServer, ConnectingToTestServer, ConnectedToTestServer,
    TestStart, TestEnd, LatencyTestStart, LatencyTestEnd, DownloadTestStart, DownloadTestEnd, UploadTestStart,
    UploadTestEnd, Finish
}
