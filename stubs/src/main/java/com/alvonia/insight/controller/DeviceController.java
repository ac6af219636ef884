/*
 * Stand-in for the InsightCore SDK's device controller, which can't be had: reads PowerManager,
 * StatFs, ActivityManager and TrafficStats.
 */
package com.alvonia.insight.controller;

import android.app.ActivityManager;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;

import com.alvonia.insight.data.DeviceInfo;
import com.alvonia.insight.data.MemoryInfo;
import com.alvonia.insight.data.StorageInfo;
import com.alvonia.insight.data.TrafficInfo;
import com.alvonia.insight.enums.ScreenStates;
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

    public static StorageInfo getStorageInfo(Context context) {
        StorageInfo info = new StorageInfo();
        StatFs stat = new StatFs(context.getFilesDir().getPath());
        info.StorageInternalSize = stat.getTotalBytes();
        info.StorageInternalAvailable = stat.getAvailableBytes();
        return info;
    }

    public static MemoryInfo getMemoryInfo(Context context) {
        MemoryInfo info = new MemoryInfo();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(memory);
            info.TotalMemory = memory.totalMem;
            info.AvailableMemory = memory.availMem;
            info.LowMemory = memory.lowMemory;
        }
        return info;
    }

    public static TrafficInfo getTrafficInfo() {
        TrafficInfo info = new TrafficInfo();
        info.TrafficRx = TrafficStats.getTotalRxBytes();
        info.TrafficTx = TrafficStats.getTotalTxBytes();
        return info;
    }

    public static ScreenStates getScreenState(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (power == null) {
            return ScreenStates.Unknown;
        }
        return power.isInteractive() ? ScreenStates.On : ScreenStates.Off;
    }
}
