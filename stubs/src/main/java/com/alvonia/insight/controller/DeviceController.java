/*
 * Stand-in for the InsightCore SDK's device controller, which can't be had: reads PowerManager.
 */
package com.alvonia.insight.controller;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.alvonia.insight.data.DeviceInfo;
import com.alvonia.insight.enums.ThreeState;

public class DeviceController {

    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo();
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (power != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            info.PowerSaveMode = power.isPowerSaveMode() ? ThreeState.Enabled : ThreeState.Disabled;
        }
        return info;
    }
}
