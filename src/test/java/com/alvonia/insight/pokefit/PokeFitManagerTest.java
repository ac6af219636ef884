/*
 * Records sessions by feeding the app the inputs a device would give: usage events for the target
 * game, GPS fixes, step-counter totals, battery broadcasts and traffic counters. Sessions are then
 * read back from HistoryDatabase. setUp adds a step counter and accepts the terms before calling
 * onCreate again, so the app starts with everything it needs to track. Each helper advances the
 * main looper, so the app has handled one input before the next arrives. A session starts with a
 * MOVE_TO_FOREGROUND event and is stored once MOVE_TO_BACKGROUND has been handled.
 */
package com.alvonia.insight.pokefit;

import android.Manifest;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.pokefit.data.PokeSession;
import com.alvonia.insight.pokefit.database.HistoryDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sessions recorded as the app records them: usage events, GPS fixes and step counts. */
@RunWith(RobolectricTestRunner.class)
public class PokeFitManagerTest {

    private PokeFitApp app;
    private HistoryDatabase db;
    private Sensor stepCounter;

    @Before
    public void setUp() {
        app = (PokeFitApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Added before app.onCreate runs, so the sensor is already present when the app starts.
        stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(stepCounter);
        // The terms were accepted before this start.
        new AppSettings(app).setAckPrivacy(true);
        app.onCreate();
        InsightCore.setAppUsageServiceEnabled(true);
        db = new HistoryDatabase(app);
    }

    private void battery(int level) {
        // Sent sticky so a receiver registered later still gets the last level; EXTRA_SCALE 100
        // makes the level a percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private void game(int eventType) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(FlavorConfig.TARGET_PACKAGE_NAME, System.currentTimeMillis(), eventType);
        // Advancing the looper clock by 2 seconds runs the main-looper work due in that span, so
        // the event has been handled before the test goes on.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** A GPS fix; 0.001 degrees of latitude are about 111 m. */
    private void fix(double latitude, float speed, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(13.4);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Each fix advances the looper clock by one second, so successive fixes are one second
        // apart; the calorie test relies on this.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void steps(float total) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The step counter reports a running total, so the session's steps are a difference: 1030
        // - 1000 = 30.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[] {total}).build());
    }

    @Test
    public void sessionIsRecordedWhileTheGameIsInTheForeground() {
        battery(80);
        ShadowTrafficStats.setTotalRxBytes(1000000);
        ShadowTrafficStats.setTotalTxBytes(200000);
        game(UsageEvents.Event.MOVE_TO_FOREGROUND);
        steps(1000);
        fix(52.500, 1.4f, 5);
        steps(1012);
        fix(52.501, 1.4f, 5);
        fix(52.502, 1.4f, 5);
        steps(1030);
        battery(75);
        // The game's own counters are unsupported: the device's over the session.
        ShadowTrafficStats.setTotalRxBytes(3500000);
        ShadowTrafficStats.setTotalTxBytes(700000);
        game(UsageEvents.Event.MOVE_TO_BACKGROUND);

        PokeSession session = db.getLastPokeSession();
        // Device totals over the session: (3,500,000 - 1,000,000) + (700,000 - 200,000) =
        // 3,000,000 bytes.
        assertEquals(3000000, session.transferredData);
        // Two steps of 0.001 degrees are about 222 m; battery goes from 80 to 75, a drain of 5.
        assertEquals(222, session.distance, 2);
        assertEquals(30, session.steps);
        assertEquals(5, session.batteryDrain, 0.01);
        assertTrue(session.duration > 0);
        // One stored waypoint per GPS fix.
        assertEquals(3, db.getWaypointsForSession(session.timestampOnStart).size());
        assertNull(PokeFitManager.getCurrentSession());
    }

    @Test
    public void caloriesFollowTheWalkingSpeed() {
        new AppSettings(app).setSettingsWeight(70);
        game(UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Six minutes at 1.39 m/s (5 km/h): about 4.1 kcal per kg and hour, so about 29 kcal.
        for (int second = 0; second < 360; second++) {
            // Each second moves 0.0000125 degrees, about 1.39 m, matching the reported speed.
            fix(52.5 + second * 0.0000125, 1.39f, 5);
        }
        game(UsageEvents.Event.MOVE_TO_BACKGROUND);

        // 4.1 kcal per kg and hour times 70 kg times 0.1 h gives 28.7, within 2 of 29.
        assertEquals(29, db.getLastPokeSession().caloriesBurned, 2);
    }

    @Test
    public void fixesTooFastOrTooInaccurateBridgeNoDistance() {
        game(UsageEvents.Event.MOVE_TO_FOREGROUND);
        fix(52.500, 1.4f, 5);
        // The 6.0 m/s fix and the 30 m accuracy fix are dropped, and the good fixes around them
        // are not joined, so the distances 52.500 to 52.502 and 52.502 to 52.504 are not counted.
        fix(52.501, 6.0f, 5);
        fix(52.502, 1.4f, 5);
        fix(52.503, 1.4f, 30);
        fix(52.504, 1.4f, 5);
        fix(52.505, 1.4f, 5);
        game(UsageEvents.Event.MOVE_TO_BACKGROUND);

        // Only 52.504 to 52.505 counts.
        assertEquals(111, db.getLastPokeSession().distance, 2);
    }

    /** Lets the stored session have ended the given minutes ago. */
    private void endedAgo(PokeSession session, int minutes) {
        // Rewrites the stored end time, so the next foreground event judges the gap by this age.
        session.timestampOnEnd = System.currentTimeMillis() - minutes * 60000L;
        db.addOrUpdatePokeSession(session);
    }

    @Test
    public void newStartWithinThreeMinutesResumesTheSession() {
        game(UsageEvents.Event.MOVE_TO_FOREGROUND);
        fix(52.500, 1.4f, 5);
        fix(52.501, 1.4f, 5);
        game(UsageEvents.Event.MOVE_TO_BACKGROUND);
        PokeSession first = db.getLastPokeSession();
        // Two minutes is within the three-minute limit, so the next start must continue this
        // session.
        endedAgo(first, 2);
        game(UsageEvents.Event.MOVE_TO_FOREGROUND);
        fix(52.510, 1.4f, 5);
        fix(52.511, 1.4f, 5);
        game(UsageEvents.Event.MOVE_TO_BACKGROUND);

        ArrayList<PokeSession> all = db.getAllPokeSessions();
        assertEquals(1, all.size());
        assertEquals(first.timestampOnStart, all.get(0).timestampOnStart);
        // Only 111 m from each visit count; the jump from 52.501 to 52.510 between visits adds
        // nothing.
        assertEquals(222, all.get(0).distance, 2);

        // Four minutes is past the limit, so this start must open a second session.
        endedAgo(all.get(0), 4);
        game(UsageEvents.Event.MOVE_TO_FOREGROUND);
        fix(52.520, 1.4f, 5);
        fix(52.521, 1.4f, 5);
        game(UsageEvents.Event.MOVE_TO_BACKGROUND);
        assertEquals(2, db.getAllPokeSessions().size());
    }
}
