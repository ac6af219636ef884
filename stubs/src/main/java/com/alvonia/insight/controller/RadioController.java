/*
 * Stand-in for the InsightCore SDK's radio controller, which can't be had: reads TelephonyManager
 * and ConnectivityManager.
 */
package com.alvonia.insight.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.enums.NetworkGenerations;

public class RadioController {

    private final Context context;

    public RadioController(Context context) {
        this.context = context;
    }

    public RadioInfo getRadioInfo() {
        RadioInfo info = new RadioInfo();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephony == null ? null : telephony.getNetworkOperator();
        if (operator != null && operator.length() >= 3) {
            info.MCC = operator.substring(0, 3);
        }
        NetworkInfo network = activeNetwork();
        if (network != null && network.isConnected()) {
            info.ConnectionType = network.getType() == ConnectivityManager.TYPE_WIFI ? ConnectionTypes.WiFi : ConnectionTypes.Mobile;
        }
        try {
            info.NetworkType = telephony == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN
                    : Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? telephony.getDataNetworkType() : telephony.getNetworkType();
            if (telephony != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                SignalStrength signal = telephony.getSignalStrength();
                if (signal != null && !signal.getCellSignalStrengths().isEmpty()) {
                    info.RXLevel = signal.getCellSignalStrengths().get(0).getDbm();
                }
            }
        } catch (SecurityException e) {
            // Without the phone state permission the network type stays unknown.
        }
        return info;
    }

    /** The radio state of the SIM that carries mobile data. */
    public RadioInfo getRadioInfoForDefaultDataSim() {
        return getRadioInfo();
    }

    public boolean hasDataConnection() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity == null ? null : connectivity.getActiveNetworkInfo();
    }

    public static NetworkGenerations getNetworkGeneration(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkGenerations.Gen2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkGenerations.Gen3;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NetworkGenerations.Gen4;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkGenerations.Gen5;
            default:
                return NetworkGenerations.Unknown;
        }
    }
}
