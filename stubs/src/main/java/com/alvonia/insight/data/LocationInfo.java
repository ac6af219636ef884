/*
 * Stand-in for the InsightCore SDK's location fix, which can't be had.
 */
package com.alvonia.insight.data;

import com.alvonia.insight.enums.LocationProviders;

public class LocationInfo {
    public LocationProviders LocationProvider = LocationProviders.Unknown;
    /** m/s */
    public double LocationSpeed;
    /** m */
    public double LocationAccuracyHorizontal;
    /** ms since the fix */
    public long LocationAge;
    public double LocationLatitude;
    public double LocationLongitude;
}
