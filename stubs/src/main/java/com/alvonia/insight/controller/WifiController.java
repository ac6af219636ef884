/*
 * Stand-in for the InsightCore SDK's Wi-Fi controller, which can't be had: reads WifiManager.
 */
package com.alvonia.insight.controller;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.alvonia.insight.data.WifiInfo;

public class WifiController {

    private final Context context;

    public WifiController(Context context) {
        this.context = context;
    }

    public WifiInfo getWifiInfo() {
        WifiInfo info = new WifiInfo();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo connection = wifi == null ? null : wifi.getConnectionInfo();
        if (connection != null && connection.getNetworkId() != -1) {
            String ssid = connection.getSSID();
            info.WifiSSID = ssid == null ? "" : ssid.replaceAll("^\"|\"$", "");
            info.WifiBSSID = connection.getBSSID() == null ? "" : connection.getBSSID();
            info.WifiRxLev = connection.getRssi();
        }
        return info;
    }
}
