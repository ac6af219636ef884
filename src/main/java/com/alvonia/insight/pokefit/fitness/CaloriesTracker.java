/*
 * Estimates calories burned in a session from GPS speed samples and a count of seconds spent
 * moving. onLocationUpdate stores each speed and stamps the time. A Handler-posted runnable,
 * started by start() and cleared by stop(), runs every second and counts the second as moving when
 * the last update was under 2.5 s ago. getCaloriesBurned turns the mean speed into a rate per unit
 * of weight, multiplies it by the weight from settings and by the hours moving. The no-argument
 * Handler binds to the constructing thread's Looper, so that thread must have one.
 */
package com.alvonia.insight.pokefit.fitness;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.pokefit.AppSettings;

import java.util.ArrayList;

public class CaloriesTracker {

    private static final int MAX_INACTIVITY_MILLISECONDS = 2500;
    private static final int CHECK_INTERVAL_MILLISECONDS = 1000;
    private static final int MIN_GPS_SAMPLES_FOR_AVERAGE = 5;

    private long mTimeStampLastMovement;
    private ArrayList<Double> mListSpeeds;
    private int mSecondsInMovement;
    private Handler mHandlerActivityChecker;
    private Runnable mRunnableActivityChecker;
    private AppSettings mAppSettings;

    public CaloriesTracker(Context context) {
        mHandlerActivityChecker = new Handler();

        mRunnableActivityChecker = new Runnable() {
            @Override
            public void run() {
                // Zero means start() never ran; the -1 set by start() passes this check but gives
                // a huge gap, so no second counts until a first fix arrives.
                if (mTimeStampLastMovement != 0) {
                    long timeSinceLastMovement = SystemClock.elapsedRealtime() - mTimeStampLastMovement;

                    if (timeSinceLastMovement < MAX_INACTIVITY_MILLISECONDS) {
                        //User still moves
                        mSecondsInMovement++;
                    }
                }

                // Reposts itself, so the loop runs until stop() removes every pending callback.
                mHandlerActivityChecker.postDelayed(this, CHECK_INTERVAL_MILLISECONDS);
            }
        };

        mAppSettings = new AppSettings(context);
        mListSpeeds = new ArrayList<>();
    }

    public void onLocationUpdate(LocationInfo locationInfo) {
        double speed = locationInfo.LocationSpeed;
        // Samples are kept for the whole session and cleared only by start(), so the average
        // covers every fix so far.
        mListSpeeds.add(speed);
        mTimeStampLastMovement = SystemClock.elapsedRealtime();
    }

    public void start() {
        mTimeStampLastMovement = -1;
        mSecondsInMovement = 0;
        mListSpeeds.clear();
        mHandlerActivityChecker.postDelayed(mRunnableActivityChecker, CHECK_INTERVAL_MILLISECONDS);
    }

    public void stop() {
        mHandlerActivityChecker.removeCallbacksAndMessages(null);
    }

    /**
     * Returns the calories burned
     * in the current session.
     *
     * @return calories
     */
    public int getCaloriesBurned() {
        double typicalSpeedKmh = getAverageSpeed();

        // Zero comes from fewer than five samples or all-zero speeds, and skips the constant term
        // that would otherwise give calories while standing still.
        if (typicalSpeedKmh == 0) {
            return 0;
        }

        // Example: 5 km/h gives 2.6875 - 4.4125 + 4.355 + 1.4577 = 4.0877 per unit of weight per
        // hour; at weight 70 that is about 286.1, and 1800 moving seconds (0.5 h) round it to 143.
        double caloriesPerHour = 0.0215 * Math.pow(typicalSpeedKmh, 3) - 0.1765 * Math.pow(typicalSpeedKmh, 2) + 0.8710 * typicalSpeedKmh + 1.4577;
        int userWeight = mAppSettings.getSettingsWeight();
        double caloriesEvaluated = caloriesPerHour * userWeight;

        return (int) Math.round(caloriesEvaluated * getHoursInMovement());

    }

    private double getHoursInMovement() {
        // Floating division, so 1800 seconds give 0.5 rather than a truncated 0.
        return mSecondsInMovement / 3600.0;
    }

    private double getAverageSpeed() {

        if (mListSpeeds.size() < MIN_GPS_SAMPLES_FOR_AVERAGE) {
            return 0;
        }

        double total = 0;
        for (double speed : mListSpeeds) {
            total += speed;
        }

        total /= mListSpeeds.size();

        // The mean in m/s is multiplied by 3.6 into km/h, so a mean of 1.0 returns 3.6.
        return total * 3600 / 1000;
    }

}
