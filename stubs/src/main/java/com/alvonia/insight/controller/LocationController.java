/*
 * Stand-in for the InsightCore SDK's location controller, which can't be had: LocationManager's
 * updates as LocationInfo.
 */
package com.alvonia.insight.controller;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.enums.LocationProviders;

public class LocationController implements LocationListener {

    public enum ProviderMode {
        Passive, GpsAndNetwork, RailNet
    }

    public interface LocationInfoListener {
        void onLocationUpdate(LocationInfo info);
    }

    private final LocationManager locationManager;
    private LocationInfoListener listener;
    private LocationInfo lastLocationInfo = new LocationInfo();

    public LocationController(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setOnLocationUpdate(LocationInfoListener listener) {
        this.listener = listener;
    }

    public void startListening(ProviderMode mode) {
        stopListening();
        String[] providers = mode == ProviderMode.Passive
                ? new String[] {LocationManager.PASSIVE_PROVIDER}
                : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            try {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                // Without the location permission there are no fixes.
            }
        }
    }

    public void stopListening() {
        locationManager.removeUpdates(this);
    }

    public LocationInfo getLastLocationInfo() {
        return lastLocationInfo;
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationInfo info = new LocationInfo();
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            info.LocationProvider = LocationProviders.Gps;
        } else if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
            info.LocationProvider = LocationProviders.Network;
        }
        info.LocationSpeed = location.getSpeed();
        info.LocationAccuracyHorizontal = location.getAccuracy();
        info.LocationAge = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000;
        info.LocationLatitude = location.getLatitude();
        info.LocationLongitude = location.getLongitude();
        lastLocationInfo = info;
        if (listener != null) {
            listener.onLocationUpdate(info);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
