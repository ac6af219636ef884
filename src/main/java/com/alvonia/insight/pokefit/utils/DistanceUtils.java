/*
 * Numeric helpers for session statistics. They cover the great-circle distance in meters between
 * two coordinates, a calorie estimate for an active duration based on the user's stored body
 * settings, and the meter-to-yard factor used when distances are shown in imperial units.
 */
package com.alvonia.insight.pokefit.utils;

import android.content.Context;

import com.alvonia.insight.pokefit.AppSettings;

public class DistanceUtils {
    /**
     * Radius in kilometers; calculateDistance multiplies by 1000 so its result is in meters.
     */
    public final static double AVERAGE_RADIUS_OF_EARTH = 6371;

    /**
     * Haversine formula on degree inputs. Example: two points one degree of latitude apart on the
     * same meridian give c ≈ 0.017453 rad and about 6371 × 0.017453 × 1000 ≈ 111,195 m.
     */
    public static double calculateDistance(double latitudeOne, double longitudeOne, double latitudeTwo, double longitudeTwo) {
        double latDistance = Math.toRadians(latitudeOne - latitudeTwo);
        double lngDistance = Math.toRadians(longitudeOne - longitudeTwo);

        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(latitudeOne)) * Math.cos(Math.toRadians(latitudeTwo))
                * Math.sin(lngDistance / 2) * Math.sin(lngDistance / 2);

        // The atan2 form stays numerically stable for very short distances, where an arcsine form
        // loses precision.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return AVERAGE_RADIUS_OF_EARTH * c * 1000;
    }

    public static double calculateCalories(Context context, long duration) {

        AppSettings appSettings = new AppSettings(context);

        int gender = appSettings.getSettingsGender();
        int age = appSettings.getSettingsAge();
        int height = appSettings.getSettingsHeight();
        int weight = appSettings.getSettingsWeight();

        double basicCaloriesPerDay;

        // Gender value 0 selects the first coefficient set; any other value selects the second.
        if (gender == 0) {
            basicCaloriesPerDay = 66.5D + 13.75D * weight + 5.003D * height - 6.775D * age;
        } else {
            basicCaloriesPerDay = 655.1D + 9.563D * weight + 1.85D * height - 4.676D * age;
        }

        double moveFactor = 3.5;

        // Duration is in milliseconds; 1,800,000 ms becomes 30 active minutes.
        double activeMinutes = (duration / 1000D) / 60D;

        double minutesPerDay = 60 * 24;

        // A daily basal rate times a fixed 3.5 activity factor, scaled by the share of the day
        // spent active. Example with gender 0, weight 70, height 175 and age 30: 1701.275 × 3.5 ≈
        // 5954.46 per day, and 30 minutes adds 30/1440 of that, about 124.05.
        return (basicCaloriesPerDay * moveFactor) * (activeMinutes / minutesPerDay);
    }

    public static double convertMeterToYard(double distance) {
        return distance * 1.09361D;
    }
}
