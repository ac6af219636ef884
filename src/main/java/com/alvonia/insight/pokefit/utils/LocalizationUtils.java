/*
 * Formats distances and weights for display in the unit system chosen in AppSettings, rounding to
 * whole units and appending the localized unit label.
 */
package com.alvonia.insight.pokefit.utils;

import android.content.Context;

import com.alvonia.insight.pokefit.AppSettings;
import com.alvonia.insight.pokefit.R;

public class LocalizationUtils {
    /**
     * Distance is expected in meters and is rounded after any conversion. Example: 1000 m reads
     * "1000" plus the meter label in metric, or 1094 plus the yard label in imperial.
     */
    public static String getLocalizedDistance(double distance, Context context) {
        AppSettings appSettings = new AppSettings(context);

        boolean isMetric = appSettings.getIsMetricMeasurementSystem();

        if(isMetric) {
            return Math.round(distance) + " " + context.getResources().getText(R.string.units_meters);
        } else {
            return Math.round(DistanceUtils.convertMeterToYard(distance)) + " " + context.getResources().getText(R.string.units_yards);
        }
    }

    /**
     * Weight is held in kilograms; imperial output converts and rounds, so 70 kg becomes 154 plus
     * the pound label.
     */
    public static String getLocalizedWeight(int weight, Context context) {
        AppSettings appSettings = new AppSettings(context);

        boolean isMetric = appSettings.getIsMetricMeasurementSystem();

        if(isMetric) {
            return weight + " " + context.getResources().getText(R.string.units_kg);
        } else {
            return Math.round(LocalizationUtils.convertKilogramsToPounds(weight)) + " " + context.getResources().getText(R.string.units_pound);
        }
    }

    public static double convertKilogramsToPounds(int weight){
        return  2.20462D * weight;
    }

    /**
     * Inverse factor of convertKilogramsToPounds, for turning a pound entry back into stored
     * kilograms.
     */
    public static double convertPoundsToKilogram(int weight) {
        return weight * 0.453592D;
    }
}
