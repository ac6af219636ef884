/*
 * Runs a service that draws a draggable floating panel over other apps, showing the current
 * session's time, distance, calories and steps, plus an optional keep-screen-on view. onCreate
 * inflates the views and may put the service in the foreground. onStartCommand applies toggle
 * actions, restarts the once-per-second poller, and adds or removes each view according to the
 * stored settings and the draw-on-top permission. The poller reads the current session from
 * PokeFitManager and rewrites the panel's texts until onDestroy sets mIsRunning to false. The
 * notification's two buttons send toggle actions back to onStartCommand, and after each toggle the
 * notification is rebuilt so its icons and labels match the new settings.
 */
package com.alvonia.insight.pokefit;

import android.animation.Animator;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvonia.insight.pokefit.data.PokeSession;
import com.alvonia.insight.pokefit.gui.MainActivity;
import com.alvonia.insight.pokefit.utils.LocalizationUtils;
import com.alvonia.insight.pokefit.utils.NotificationUtils;
import com.alvonia.insight.pokefit.utils.OverlayUtils;

public class PokeFitOverlayService extends Service {

    /**
     * Interval between poller runs, and also the delay before the first run after each start
     * command.
     */
    private static final long UPDATE_DELAY_MS = 1000;
    /**
     * Intent actions sent by the notification buttons; onStartCommand compares them with equals,
     * so each must match exactly what buildNotification sets.
     */
    private static final String ACTION_TOGGLE_OVERLAY = "com.alvonia.insight.pokefit.ACTION_TOGGLE_OVERLAY";
    private static final String ACTION_TOGGLE_SCREEN_ON = "com.alvonia.insight.pokefit.ACTION_TOGGLE_SCREEN_ON";

    /**
     * Set to true in onStartCommand and to false in onDestroy; the poller reposts itself only
     * while this is true, which is what stops the chain.
     */
    private boolean mIsRunning;
    /**
     * Stays null until addView first runs, so every removal path checks it before use.
     */
    private WindowManager mWindowManager;
    private RelativeLayout mOverlay;
    /**
     * Inflated once in onCreate and reused; whether each view is currently shown is read from
     * getParent() being non-null.
     */
    private LinearLayout mScreenOn;
    private LinearLayout mOverlayWarningView;
    private Handler mHandlerStatsPoller;
    private TextView mTextViewSteps;
    private TextView mTextViewTravelDistance;
    private TextView mTextViewTravelCalories;
    private TextView mTextViewTravelTime;
    private AppSettings mAppSettings;

    /**
     * Refreshes the overlay texts from the current session, then reschedules itself; with no
     * session it only reschedules, so the texts keep their last values.
     */
    private Runnable mRunnableStatsPoller = new Runnable() {
        @Override
        public void run() {
            if (mIsRunning) {
                PokeSession session = PokeFitManager.getCurrentSession();
                if(session != null) {
                    // Update session duration
                    long duration = System.currentTimeMillis() - session.timestampOnStart;

                    // Example: a duration of 3,725,000 ms is 3725 s, so seconds is 3725 % 60 = 5,
                    // padded to "05"; minutes is 62 % 60 = 2, padded to "02"; hours is 1; the
                    // result is "1h 02m 05s".
                    String seconds = "" + (duration / 1000) % 60;
                    if(seconds.length() < 2) {
                        seconds = "0" + seconds;
                    }
                    String minutes = "" + (duration / (60*1000)) % 60;
                    if(minutes.length() < 2) {
                        minutes = "0" + minutes;
                    }
                    // Hours are not wrapped, so a session longer than a day keeps counting up, for
                    // example "27h ...".
                    String hours = "" + duration / (60*60*1000);
                    String durationText = hours + "h " + minutes + "m " + seconds + "s";

                    mTextViewTravelTime.setText(durationText);

                    // Update session distance
                    mTextViewTravelDistance.setText(LocalizationUtils.getLocalizedDistance(session.distance, PokeFitOverlayService.this));

                    // Update session calories
                    mTextViewTravelCalories.setText(session.caloriesBurned + " " + getResources().getText(R.string.units_calories));

                    // Update session steps
                    mTextViewSteps.setText(session.steps + " " + getResources().getText(R.string.units_steps));

                    // Flash a warning when moving too fast, e.g. while driving
                    if(PokeFitManager.getCurrentSpeed() > PokeFitManager.MAX_GPS_SPEED) {
                        if(mOverlayWarningView.getAnimation() == null) {
                            // Fades the warning in to full opacity, and the listener then fades it
                            // back out; later polls flash it again while the speed stays above the
                            // limit.
                            mOverlayWarningView.animate().alpha(1.0f).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The listener is dropped first, or the fade-out would end
                                    // in another fade-out, endlessly.
                                    mOverlayWarningView.animate().setListener(null).alpha(0.0f);
                                }
                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }
                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                        }
                    }

                }
                // Posted outside the session check, so polling continues while no session exists
                // and picks one up once it starts.
                mHandlerStatsPoller.postDelayed(mRunnableStatsPoller, UPDATE_DELAY_MS);
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Start as a foreground service with a notification (if enabled, always on Android 8.0+)
        AppSettings appSettings = new AppSettings(this);
        if(appSettings.getSettingsShowNotification() || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The same id is used in every startForeground call, so later calls replace this
            // notification instead of adding a second one.
            startForeground(151, buildNotification());
        }

        // Create handler
        mHandlerStatsPoller = new Handler();

        // Create overlay views
        mOverlay = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.overlay_pokemongo, null);
        // Inflated without a parent; the views are attached only through the window manager in
        // addView.
        mScreenOn = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.screenon_pokemongo, null);

        // Create settings
        mAppSettings = new AppSettings(this);

        // Find overlay items
        mOverlayWarningView = (LinearLayout) mOverlay.findViewById(R.id.overlayWarningView);
        // Starts fully transparent, so the warning stays hidden until the speed check fades it in.
        mOverlayWarningView.setAlpha(0);
        mTextViewTravelTime = (TextView) mOverlay.findViewById(R.id.textViewTravelTime);
        mTextViewTravelDistance = (TextView) mOverlay.findViewById(R.id.textViewTravelDistance);
        mTextViewTravelCalories = (TextView) mOverlay.findViewById(R.id.textViewTravelCalories);
        mTextViewSteps = (TextView) mOverlay.findViewById(R.id.textViewSteps);

        // Hide steps if there is no step counter
        SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // The steps row is set to GONE rather than invisible, so it leaves no gap in the panel.
        if(sensor == null) {
            mTextViewSteps.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroy() {
        // Cleared first so that a poll already queued on the handler does not repost itself.
        mIsRunning = false;

        // Only views that are still attached are removed, because removing an unattached view from
        // the window manager throws.
        if(mOverlay != null && mWindowManager != null && mOverlay.getParent() != null) {
            mWindowManager.removeView(mOverlay);
        }
        if(mScreenOn != null && mWindowManager != null && mScreenOn.getParent() != null) {
            mWindowManager.removeView(mScreenOn);
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Settings are read fresh on every start so that the toggles below, and changes made
        // elsewhere, take effect here.
        AppSettings preferences = new AppSettings(this);

        // Are the "Draw on top" permissions OK? They are always required
        boolean permissionDrawOnTopGranted = OverlayUtils.isSystemAlertPermissionGranted(this);

        // The intent can be null when the system restarts the service; in that case only the
        // stored settings are re-applied below.
        if(intent != null) {
            if(intent.getAction() != null) {
                // Overlay toggle
                if(intent.getAction().equals(ACTION_TOGGLE_OVERLAY)) {
                    // The overlay setting flips only when permission is granted; otherwise the
                    // user is asked to grant it, and a toast appears when that request cannot be
                    // made.
                    if(permissionDrawOnTopGranted) {
                        preferences.setSettingsShowOverlay(!preferences.getSettingsShowOverlay());
                        // Rebuilds the notification so its button shows the new state.
                        startForeground(151, buildNotification());
                    } else {
                        if(!OverlayUtils.requestSystemAlertPermission(this)) {
                            Toast.makeText(this, R.string.permission_system_alert_window_not_requestable, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

        if(intent != null) {
            if(intent.getAction() != null) {
                // Screen on toggle
                if(intent.getAction().equals(ACTION_TOGGLE_SCREEN_ON)) {
                    // This toggle does not check permission, but the screen-on view below is still
                    // added only when permission is granted.
                    preferences.setSettingsKeepScreenOn(!preferences.getSettingsKeepScreenOn());
                    startForeground(151, buildNotification());
                }
            }
        }


        // Start handler
        mIsRunning = true;
        // Any pending poll is removed first, so repeated start commands never leave two poll
        // chains running.
        mHandlerStatsPoller.removeCallbacks(mRunnableStatsPoller);
        mHandlerStatsPoller.postDelayed(mRunnableStatsPoller, UPDATE_DELAY_MS);

        // Show overlay (or not)?
        if(preferences.getSettingsShowOverlay() && permissionDrawOnTopGranted) {
            // The overlay gets the drag listener; the screen-on view below does not.
            addView(mOverlay, true);
        }  else {
            // Reached when the overlay setting is off or the permission has been withdrawn.
            if(mOverlay != null && mWindowManager != null && mOverlay.getParent() != null) {
                mWindowManager.removeView(mOverlay);
            }
        }

        // Keep screen on
        if(preferences.getSettingsKeepScreenOn() && permissionDrawOnTopGranted) {
            addView(mScreenOn, false);
        } else {
            if(mScreenOn != null && mWindowManager != null && mScreenOn.getParent() != null) {
                mWindowManager.removeView(mScreenOn);
            }
        }

        // Returns the base Service default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Attaches a view as a non-focusable overlay at the stored position, replacing it if it is
     * already attached, so it can be called on every start command.
     */
    public void addView(final View view, boolean setTouchListener) {
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        int type;
        // Overlays need TYPE_APPLICATION_OVERLAY from Android 8.0 onward; older versions use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and WRAP_CONTENT sizes the
        // window to its layout.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // TOP|LEFT gravity makes x and y offsets from the top-left corner, which matches the raw
        // screen coordinates used while dragging.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = mAppSettings.getOverlayPositionX();
        params.y = mAppSettings.getOverlayPositionY();

        // A view can be in only one window, so an attached view is removed before it is re-added
        // with fresh parameters.
        if(view.getParent() != null) {
            mWindowManager.removeView(view);
        }

        mWindowManager.addView(view, params);

        if(setTouchListener) {
            // Let the user drag the view and remember its position
            view.setOnTouchListener(new View.OnTouchListener() {
                // The window position and finger position captured at touch-down; each move is
                // applied as an offset from these.
                private int initX;
                private int initY;
                private int initTouchX;
                private int initTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    int X = (int) event.getRawX();
                    int Y = (int) event.getRawY();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initX = params.x;
                            initY = params.y;
                            initTouchX = X;
                            initTouchY = Y;
                            return true;

                        // The position is saved only when the finger lifts, not on every move.
                        case MotionEvent.ACTION_UP:
                            mAppSettings.setOverlayPositionX(params.x);
                            mAppSettings.setOverlayPositionY(params.y);
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            // Example: a window at x=100, pressed at raw x=500 and dragged to 530,
                            // moves to 100 + 30 = 130.
                            params.x = initX + (X - initTouchX);
                            params.y = initY + (Y - initTouchY);

                            mWindowManager.updateViewLayout(view, params);
                            return true;
                    }
                    // Other actions, such as cancel, are not consumed and save no position.
                    return false;
                }
            });
        }
    }

    /**
     * Returns a notification
     */
    private Notification buildNotification() {

        // What clicking on the notification will do
        Intent intentDefault = new Intent(this, MainActivity.class);
        // Tapping the notification body opens MainActivity.
        PendingIntent pendingIntentDefault = PendingIntent.getActivity(this, 0, intentDefault, 0);

        // What toggling the overlay will do
        Intent intentOverlay = new Intent(this, PokeFitOverlayService.class);
        intentOverlay.setAction(ACTION_TOGGLE_OVERLAY);
        // Both service intents use request code 0 but have different actions, so they resolve to
        // separate PendingIntents.
        PendingIntent pendingIntentOverlay = PendingIntent.getService(this, 0, intentOverlay, 0);

        // What toggling the screen on will do
        Intent intentScreenOn = new Intent(this, PokeFitOverlayService.class);
        intentScreenOn.setAction(ACTION_TOGGLE_SCREEN_ON);
        PendingIntent pendingIntentScreenOn = PendingIntent.getService(this, 0, intentScreenOn, 0);

        // Should we show or hide the overlay button?
        AppSettings appSettings = new AppSettings(this);

        // Do not allow the overlay to be shown if no permission exists
        if(!OverlayUtils.isSystemAlertPermissionGranted(this)) {
            // Stores the overlay as off when permission is missing, so the button never shows an
            // overlay that onStartCommand would not display.
            appSettings.setSettingsShowOverlay(false);
        }

        int overlayIcon;
        String overlayText;
        if(appSettings.getSettingsShowOverlay()) {
            overlayIcon = R.drawable.ic_noti_overlay_on;
            overlayText = getString(R.string.notification_overlay_on);
        } else {
            overlayIcon = R.drawable.ic_noti_overlay_off;
            overlayText = getString(R.string.notification_overlay_off);
        }

        int screenOnIcon;
        String screenOnText;
        if(appSettings.getSettingsKeepScreenOn()) {
            screenOnIcon = R.drawable.ic_noti_screenon_on;
            screenOnText = getString(R.string.notification_screenon_on);
        } else {
            screenOnIcon = R.drawable.ic_noti_screenon_off;
            screenOnText = getString(R.string.notification_screenon_off);
        }

        // Channel handling
        String channelId = getString(R.string.notification_channel_id);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0; below that, the id from resources is simply passed
        // to the builder.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && notificationManager != null) {
            channelId = NotificationUtils.addNotificationChannel(notificationManager, this);
        }

        // Generate notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        // The first action toggles the overlay and the second the screen-on view; their labels and
        // icons reflect the settings read above.
        builder
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentIntent(pendingIntentDefault)
                .addAction(overlayIcon, overlayText, pendingIntentOverlay)
                .addAction(screenOnIcon, screenOnText, pendingIntentScreenOn);

        return builder.build();
    }


}
