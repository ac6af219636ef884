/*
 * Stand-in for the Google Maps Android API (play-services-maps), which draws only through the
 * Google Play services app that no device here has. A plain background without tiles; ground
 * overlays and markers are drawn over it.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Maps latitude and longitude linearly into the pixels of the map view. */
public final class Projection {
    private final LatLngBounds region;
    private final int width;
    private final int height;

    Projection(LatLngBounds region, int width, int height) {
        this.region = region;
        this.width = width;
        this.height = height;
    }

    /**
     * Linear in latitude here, where the real projection is Mercator, so north-south positions
     * differ.
     */
    public Point toScreenLocation(LatLng location) {
        double x = (location.longitude - region.southwest.longitude) / (region.northeast.longitude - region.southwest.longitude) * width;
        double y = (region.northeast.latitude - location.latitude) / (region.northeast.latitude - region.southwest.latitude) * height;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(region);
    }
}
