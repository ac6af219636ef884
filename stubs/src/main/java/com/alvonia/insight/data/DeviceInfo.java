/*
 * Stand-in for the InsightCore SDK's device state, which can't be had.
 */
package com.alvonia.insight.data;

import com.alvonia.insight.enums.ThreeState;

public class DeviceInfo {
    public ThreeState PowerSaveMode = ThreeState.Unknown;
}
