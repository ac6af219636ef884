/*
 * Drives PokeFitOverlayService through Robolectric's ServiceController and inspects the windows it
 * adds to the shadow WindowManager. The first test sends the foreground notification's two action
 * intents back into the service as new start commands. It watches the overlay and keep-screen-on
 * windows appear and disappear, including the case where the overlay permission is lost. The
 * second test records a session the way PokeFitManagerTest does, then starts the service with the
 * overlay on. It checks the overlay's text, its warning animation and how dragging is stored.
 * overlay() tells the overlay window apart from the others by its textViewSteps view.
 */
package com.alvonia.insight.pokefit;

import android.Manifest;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alvonia.insight.InsightCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PokeFitOverlayServiceTest {

    private PokeFitApp app;
    private AppSettings settings;

    @Before
    public void setUp() {
        app = (PokeFitApp) RuntimeEnvironment.getApplication();
        settings = new AppSettings(app);
    }

    private List<View> windows() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private View overlay() {
        for (View window : windows()) {
            if (window.findViewById(R.id.textViewSteps) != null) {
                return window;
            }
        }
        return null;
    }

    private static Intent action(Notification notification, int index) {
        // getSavedIntent gives the intent wrapped by the action's PendingIntent, so it can be fed
        // straight back through withIntent.
        return shadowOf(notification.actions[index].actionIntent).getSavedIntent();
    }

    @Test
    public void notificationActionsFlipOverlayAndScreenOn() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<PokeFitOverlayService> controller = Robolectric.buildService(PokeFitOverlayService.class).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // At first only one window exists, and it keeps the screen on; the overlay is not yet
        // shown.
        assertEquals(1, windows().size());
        View screenOn = windows().get(0);
        assertTrue(screenOn.getKeepScreenOn());

        // Action 0 turns the overlay on and adds its window beside the screen-on one.
        controller.withIntent(action(notification, 0)).startCommand(0, 2);
        assertTrue(settings.getSettingsShowOverlay());
        assertEquals(2, windows().size());
        // Without a step counter the steps are hidden.
        assertEquals(View.GONE, overlay().findViewById(R.id.textViewSteps).getVisibility());

        // Action 1 turns keep-screen-on off and removes that window, leaving the overlay.
        controller.withIntent(action(notification, 1)).startCommand(0, 3);
        assertFalse(settings.getSettingsKeepScreenOn());
        assertFalse(windows().contains(screenOn));

        // Without the permission the overlay is taken down and its action asks for the permission.
        ShadowSettings.setCanDrawOverlays(false);
        Intent request = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app.getPackageName()));
        ResolveInfo settingsScreen = new ResolveInfo();
        settingsScreen.activityInfo = new ActivityInfo();
        settingsScreen.activityInfo.packageName = "com.android.settings";
        settingsScreen.activityInfo.name = "OverlaySettings";
        // Registers an activity for the permission request, so the intent resolves when the
        // service starts it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(request, settingsScreen);
        // With drawing no longer allowed, action 0 removes every window and opens the permission
        // screen instead.
        controller.withIntent(action(notification, 0)).startCommand(0, 4);
        assertTrue(windows().isEmpty());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
    }

    private void fix(double latitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(13.4);
        location.setSpeed(speed);
        location.setAccuracy(5);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void overlayShowsTheRunningSessionAndIsDragged() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(stepCounter);
        settings.setAckPrivacy(true);
        app.onCreate();
        InsightCore.setAppUsageServiceEnabled(true);
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(FlavorConfig.TARGET_PACKAGE_NAME, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        fix(52.500, 1.4f);
        fix(52.501, 1.4f);
        // Two counter totals, 100 and 112, give the 12 steps shown below.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[] {100}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[] {112}).build());

        ShadowSettings.setCanDrawOverlays(true);
        settings.setSettingsShowOverlay(true);
        settings.setSettingsKeepScreenOn(false);
        Robolectric.buildService(PokeFitOverlayService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View overlay = overlay();
        // Two fixes 0.001 degrees apart give about 111 m.
        assertEquals("111 m", ((TextView) overlay.findViewById(R.id.textViewTravelDistance)).getText().toString());
        assertEquals("12 steps", ((TextView) overlay.findViewById(R.id.textViewSteps)).getText().toString());
        assertEquals("0 kcal", ((TextView) overlay.findViewById(R.id.textViewTravelCalories)).getText().toString());
        // The session has only just begun, so the time reads zero hours, zero minutes and a
        // single-digit second count.
        assertTrue(((TextView) overlay.findViewById(R.id.textViewTravelTime)).getText().toString().startsWith("0h 00m 0"));
        View warning = overlay.findViewById(R.id.overlayWarningView);
        // At normal walking speed the warning is fully transparent.
        assertEquals(0, warning.getAlpha(), 0);

        // 6.0 m/s is fast enough to show the warning.
        fix(52.502, 6.0f);
        // Robolectric runs an animation within one frame: step through the tasks to see it.
        float shown = 0;
        // Runs up to 500 tasks one at a time and keeps the highest alpha seen, since the animation
        // may fade back out before the loop ends.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            shown = Math.max(shown, warning.getAlpha());
        }
        assertEquals(1, shown, 0.2);

        long t = SystemClock.uptimeMillis();
        // The finger goes down at (100, 200) and moves by +30 in x and -10 in y; the stored X
        // reads 10 during the move and 40 after ACTION_UP, so the new position is written on
        // release, Y stays 0, and the window's layout params follow.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 130, 190, 0));
        assertEquals(10, settings.getOverlayPositionX());
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 130, 190, 0));
        assertEquals(40, settings.getOverlayPositionX());
        assertEquals(0, settings.getOverlayPositionY());
        assertEquals(40, ((WindowManager.LayoutParams) overlay.getLayoutParams()).x);
    }
}
