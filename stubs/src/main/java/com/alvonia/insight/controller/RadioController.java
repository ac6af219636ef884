/*
 * Stand-in for the InsightCore SDK's radio controller, which can't be had: reads TelephonyManager.
 */
package com.alvonia.insight.controller;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.alvonia.insight.data.RadioInfo;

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
        return info;
    }
}
