/*
 * Tracks play sessions of the package in FlavorConfig.TARGET_PACKAGE_NAME through one static
 * instance. An app-usage listener starts passive GPS and the step counter when that app starts,
 * and resumes the last stored session or creates a new one. GPS fixes then add filtered distance
 * and stored waypoints, step events add count deltas, and CaloriesTracker supplies calories. When
 * a usage result arrives, listening stops, battery drain and traffic are added, the session is
 * saved if it moved, and an upload is triggered. init must run first; the callbacks share
 * mPokeSession and the step and location anchors.
 */
package com.alvonia.insight.pokefit;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.controller.LocationController;
import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.enums.LocationProviders;
import com.alvonia.insight.manager.listener.AppUsageManagerListener;
import com.alvonia.insight.pokefit.data.PokeSession;
import com.alvonia.insight.pokefit.data.PokeSessionWaypoint;
import com.alvonia.insight.pokefit.database.HistoryDatabase;
import com.alvonia.insight.pokefit.fitness.CaloriesTracker;
import com.alvonia.insight.pokefit.utils.DistanceUtils;
import com.alvonia.insight.pokefit.walgreens.WalgreensApiUtils;
import com.alvonia.insight.results.AppUsageSessionResult;
import com.alvonia.insight.timeserver.TimeServer;

public class PokeFitManager implements SensorEventListener {

    /**
     * Single eagerly created instance; its fields stay null until init, so getCurrentSession
     * returns null before then.
     */
    private final static PokeFitManager sInstance = new PokeFitManager();
    private final static long MAX_LOCATION_AGE = 5 * 1000; // 5 seconds in milliseconds
    /**
     * Used as an upper bound: fixes whose horizontal accuracy value exceeds 25 are rejected.
     */
    private final static double MIN_GPS_ACCURACY = 25; // 25 meters
    /**
     * 5.555 m/s is about 20 km/h (5.555 × 3.6 ≈ 20); a fix reporting a higher speed breaks
     * distance accumulation.
     */
    protected final static double MAX_GPS_SPEED = 5.555; // meters per second
    private final static double MIN_GPS_DISTANCE = 1.0;
    /**
     * 3 × 60 × 1000 = 180000 ms window within which the last stored session is resumed.
     */
    private final static long MAX_POKESESSION_RESUME_MILLIS = 3 * 60 * 1000;

    private Context mContext;
    private HistoryDatabase mHistoryDatabase;
    private PokeFitAppUsageManagerListener mPokeFitAppUsageManagerListener;
    private PokeSession mPokeSession;
    private LocationController mLocationController;
    private LocationInfo mPreviousLocationInfo;
    private double mCurrentSpeed;
    /**
     * -1 means there is no step baseline yet; it is reset at each session start.
     */
    private long mStepsLastValue = -1;
    private CaloriesTracker mCaloriesTracker;
    private long mMillisAtStart;
    /**
     * Calories already stored in a resumed session, which calcCaloriesBurned adds to whatever the
     * tracker reports.
     */
    private int mCaloriesOnStart;
    private SensorManager mSensorManager;

    public static void init(Context context) {
        sInstance.mContext = context;
        sInstance.initInternals(context);
    }

    /**
     * Refreshes caloriesBurned before returning, so callers polling during a session see a current
     * value; the returned object is the live session the callbacks keep modifying.
     */
    public static PokeSession getCurrentSession() {
        if (sInstance.mPokeSession == null) {
            return null;
        }

        sInstance.calcCaloriesBurned();

        return sInstance.mPokeSession;
    }

    /**
     * The last GPS speed seen during a session, or 0 after a non-GPS fix; it is not cleared when
     * the session ends.
     */
    public static double getCurrentSpeed() {
        return sInstance.mCurrentSpeed;
    }

    private void initInternals(Context context) {
        // Setup objects
        mHistoryDatabase = new HistoryDatabase(context);
        mPokeFitAppUsageManagerListener = new PokeFitAppUsageManagerListener();
        // Sessions are driven by this registration; without init no session is ever created.
        InsightCore.getAppUsageManager().addAppUsageManagerListener(mPokeFitAppUsageManagerListener);
        mLocationController = new LocationController(context);
        mLocationController.setOnLocationUpdate(new LocationController.LocationInfoListener() {
            @Override
            public void onLocationUpdate(LocationInfo info) {
                PokeFitManager.this.handleLocationUpdate(info);
            }
        });
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mCaloriesTracker = new CaloriesTracker(context);
    }

    private void handleLocationUpdate(LocationInfo info) {
        // Check if there is an ongoing session
        if (mPokeSession == null) {
            return;
        }

        // Check provider
        if (info.LocationProvider != LocationProviders.Gps) {
            mCurrentSpeed = 0;
            return;
        }

        // Speed is recorded before filtering, so even fast or imprecise fixes that are rejected
        // update getCurrentSpeed.
        mCurrentSpeed = info.LocationSpeed;

        // Check speed and accuracy
        if (info.LocationSpeed > MAX_GPS_SPEED || info.LocationAccuracyHorizontal > MIN_GPS_ACCURACY) {
            // Dropping the anchor makes the next good fix start a new segment, so distance across
            // the bad stretch is not counted.
            mPreviousLocationInfo = null;
            return;
        }

        // Check age
        if (info.LocationAge > MAX_LOCATION_AGE) {
            // Ignore locations that are too old
            return;
        }

        // Check previous location
        if (mPreviousLocationInfo != null) {

            // Calculate distance
            double distance = DistanceUtils.calculateDistance(
                    mPreviousLocationInfo.LocationLatitude,
                    mPreviousLocationInfo.LocationLongitude,
                    info.LocationLatitude,
                    info.LocationLongitude
            );

            // Check distance
            if (distance < MIN_GPS_DISTANCE) {
                // Movement is not distinguishable from GPS artifacts. Ignore.
                return;
            }

            // Increase distance
            mPokeSession.distance += distance;
        }

        // Update previous location
        mPreviousLocationInfo = info;

        // Update calories
        mCaloriesTracker.onLocationUpdate(info);

        // Save way point in database
        PokeSessionWaypoint waypoint = new PokeSessionWaypoint();
        // Reaching here means the fix passed the speed, accuracy, age and minimum-distance checks.
        // The anchor moves only on accepted fixes, so moves below MIN_GPS_DISTANCE are measured
        // from the same anchor until they add up past it. The first fix of a segment adds no
        // distance but is still stored as a waypoint.
        waypoint.pokeSessionTimestampOnStart = mPokeSession.timestampOnStart;
        waypoint.latitude = info.LocationLatitude;
        waypoint.longitude = info.LocationLongitude;
        // The offset is measured from mMillisAtStart, which is reset at each start, so new
        // waypoints of a resumed session count from the resume time while keeping the original
        // session start as their key.
        waypoint.delta = TimeServer.getTimeInfo().TimestampMillis - mMillisAtStart;
        mHistoryDatabase.addPokeSessionWaypoint(waypoint);
    }

    private void calcCaloriesBurned() {
        // Example: a resumed session held 120 calories and the tracker reports 30, giving 150.
        // Callers check for a session first because mPokeSession is dereferenced.
        mPokeSession.caloriesBurned = mCaloriesOnStart + mCaloriesTracker.getCaloriesBurned();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Check if there is an ongoing session
        if (mPokeSession == null) {
            return;
        }

        // Get steps value
        long steps = Math.round(event.values[0]);

        // Check for initialization state
        if (mStepsLastValue == -1) {
            // The step counter reports a running total, so the first reading after registration is
            // only a baseline; for example, 5000 followed by 5012 adds 12 steps.
            mStepsLastValue = steps;
        } else {
            mPokeSession.steps += (steps - mStepsLastValue);
            mStepsLastValue = steps;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private class PokeFitAppUsageManagerListener extends AppUsageManagerListener {

        @Override
        public void onAppUsageStart(AppUsageSessionResult result) {
            // Check package name
            if (!result.PackageName.equals(FlavorConfig.TARGET_PACKAGE_NAME)) {
                return;
            }

            // Start GPS listener
            mLocationController.startListening(LocationController.ProviderMode.Passive);

            // Reset step sensor last synced value
            mStepsLastValue = -1;

            // Register step sensor
            Sensor stepSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            // Devices without a step counter return null, and steps then stay at the session's
            // existing value.
            if (stepSensor != null) {
                mSensorManager.registerListener(PokeFitManager.this, stepSensor, SensorManager.SENSOR_DELAY_UI);
            }

            // Reset previous location
            mPreviousLocationInfo = null;

            // Check if PokeSession already exists within past 3 minutes
            PokeSession lastSession = mHistoryDatabase.getLastPokeSession();
            if (lastSession != null) {
                // Example: the last session ended at T; a start at T+120000 ms resumes it, while a
                // start at T+200000 ms begins a new session.
                if (TimeServer.getTimeInfo().TimestampMillis - lastSession.timestampOnEnd < MAX_POKESESSION_RESUME_MILLIS) {

                    // Reuse the session
                    sInstance.mPokeSession = lastSession;

                    // An already transmitted session has to be transmitted again
                    if (lastSession.transmittedToWalgreens == 1) {

                        // Update status
                        sInstance.mPokeSession.transmittedToWalgreens = 2;
                    }

                } else {

                    // Start new PokeSession
                    sInstance.mPokeSession = new PokeSession();
                    // Start time and date come from the usage result's start info rather than the
                    // current clock.
                    sInstance.mPokeSession.timestampOnStart = result.TimeInfoOnStart.TimestampMillis;
                    sInstance.mPokeSession.year = result.TimeInfoOnStart.year;
                    sInstance.mPokeSession.month = result.TimeInfoOnStart.month;
                    sInstance.mPokeSession.day = result.TimeInfoOnStart.day;
                }
            } else {

                // Start new PokeSession
                sInstance.mPokeSession = new PokeSession();
                sInstance.mPokeSession.timestampOnStart = result.TimeInfoOnStart.TimestampMillis;
                sInstance.mPokeSession.year = result.TimeInfoOnStart.year;
                sInstance.mPokeSession.month = result.TimeInfoOnStart.month;
                sInstance.mPokeSession.day = result.TimeInfoOnStart.day;
            }

            // Save timestamp
            mMillisAtStart = TimeServer.getTimeInfo().TimestampMillis;

            // Save calories at start time
            mCaloriesOnStart = sInstance.mPokeSession.caloriesBurned;

            // Enable calories tracker
            mCaloriesTracker.start();

            // Make sure the overlay service is started
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 the foreground variant is used, and the platform then expects the
                // service to call startForeground shortly after.
                sInstance.mContext.startForegroundService(new Intent(sInstance.mContext, PokeFitOverlayService.class));
            } else {
                sInstance.mContext.startService(new Intent(sInstance.mContext, PokeFitOverlayService.class));
            }
        }

        @Override
        public void onAppUsageResult(AppUsageSessionResult result) {
            // Stop GPS listener
            mLocationController.stopListening();

            // Unregister step sensor
            mSensorManager.unregisterListener(PokeFitManager.this);

            // Make sure the overlay service is stopped
            sInstance.mContext.stopService(new Intent(sInstance.mContext, PokeFitOverlayService.class));

            // Check if there is an ongoing session
            if (mPokeSession == null) {
                // The teardown above runs for every usage result, whichever package ended, before
                // this null check.
                return;
            }

            // Calculate battery usage
            float batteryDrain = (result.BatteryInfoOnEnd.BatteryLevel - result.BatteryInfoOnStart.BatteryLevel) * -1;
            // Example: level 80 at start and 72 at end gives 8; charging from 50 to 55 gives -5,
            // which is clamped to 0.
            if (batteryDrain < 0) {
                batteryDrain = 0;
            }
            // The values are added rather than assigned, so a resumed session accumulates drain
            // and traffic across its parts.
            mPokeSession.batteryDrain += batteryDrain;

            // Add transferred data
            mPokeSession.transferredData += (result.SessionTotalRxBytes + result.SessionTotalTxBytes);

            // Save timestamp
            mPokeSession.timestampOnEnd = result.TimeInfoOnEnd.TimestampMillis;

            // Disable calories tracker
            mCaloriesTracker.stop();

            // Calculate new calories burned value
            calcCaloriesBurned();

            // Calculate duration
            mPokeSession.duration = mPokeSession.timestampOnEnd - mPokeSession.timestampOnStart;

            // Sessions without counted movement are not written, and a resumed session keeps its
            // earlier stored record.
            if (mPokeSession.distance > 0) {

                // Save data to database
                mHistoryDatabase.addOrUpdatePokeSession(mPokeSession);
            }

            // Runs after every ended session, whether saved or not, before the session is cleared.
            WalgreensApiUtils.uploadAllUntransmittedData(mContext);

            // Clear the session
            mPokeSession = null;
        }
    }
}
