/*
 * Stand-in for the InsightCore SDK's app usage manager, which can't be had. While started and
 * usage access is granted it polls UsageStatsManager's events on the main looper, follows which
 * app is in the foreground and tells its listeners at each foreground session's start and end.
 * A session's data is what the app's uid received and sent; where the uid's counters are
 * unsupported (another app's uid on Android 7 and later), what the whole device did meanwhile.
 */
package com.alvonia.insight.manager;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.alvonia.insight.controller.BatteryController;
import com.alvonia.insight.manager.listener.AppUsageManagerListener;
import com.alvonia.insight.results.AppUsageSessionResult;
import com.alvonia.insight.timeserver.TimeServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppUsageManager {

    private static final long POLL_INTERVAL_MS = 1000;

    private final Context context;
    private final BatteryController batteryController;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AppUsageManagerListener> listeners = new ArrayList<>();
    private boolean running;
    private long lastEventTime;
    private final Set<String> eventsAtLastEventTime = new HashSet<>();
    private String foregroundPackage;
    private AppUsageSessionResult session;
    private long rxOnStart;
    private long txOnStart;

    private final Runnable poller = new Runnable() {
        @Override
        public void run() {
            poll();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    public AppUsageManager(Context context) {
        this.context = context;
        batteryController = new BatteryController(context);
    }

    public void addAppUsageManagerListener(AppUsageManagerListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        lastEventTime = System.currentTimeMillis();
        eventsAtLastEventTime.clear();
        handler.post(poller);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(poller);
    }

    private boolean usageAccessGranted() {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    private void poll() {
        if (!usageAccessGranted()) {
            return;
        }
        long now = System.currentTimeMillis();
        UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // From the last event on, since later events can still carry its time stamp; the events
        // of that time stamp that were seen already are skipped.
        UsageEvents events = usageStats.queryEvents(lastEventTime, now + 1);
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.getNextEvent(event)) {
            if (event.getTimeStamp() > lastEventTime) {
                lastEventTime = event.getTimeStamp();
                eventsAtLastEventTime.clear();
            }
            if (!eventsAtLastEventTime.add(event.getPackageName() + "/" + event.getClassName() + "/" + event.getEventType())) {
                continue;
            }
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foregroundPackage = event.getPackageName();
            } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND && event.getPackageName().equals(foregroundPackage)) {
                foregroundPackage = null;
            }
        }
        // Moving between two activities of one app within a poll is no new session.
        if (session != null && !session.PackageName.equals(foregroundPackage)) {
            endSession();
        }
        if (session == null && foregroundPackage != null) {
            startSession(foregroundPackage);
        }
    }

    private void startSession(String packageName) {
        session = new AppUsageSessionResult();
        session.PackageName = packageName;
        session.TimeInfoOnStart = TimeServer.getTimeInfo();
        session.BatteryInfoOnStart = batteryController.getBatteryInfo();
        int uid = uidOf(packageName);
        rxOnStart = rxBytes(uid);
        txOnStart = txBytes(uid);
        for (AppUsageManagerListener listener : new ArrayList<>(listeners)) {
            listener.onAppUsageStart(session);
        }
    }

    private void endSession() {
        AppUsageSessionResult ended = session;
        session = null;
        ended.TimeInfoOnEnd = TimeServer.getTimeInfo();
        ended.BatteryInfoOnEnd = batteryController.getBatteryInfo();
        int uid = uidOf(ended.PackageName);
        ended.SessionTotalRxBytes = Math.max(0, rxBytes(uid) - rxOnStart);
        ended.SessionTotalTxBytes = Math.max(0, txBytes(uid) - txOnStart);
        for (AppUsageManagerListener listener : new ArrayList<>(listeners)) {
            listener.onAppUsageResult(ended);
        }
    }

    private static long rxBytes(int uid) {
        long bytes = TrafficStats.getUidRxBytes(uid);
        return bytes == TrafficStats.UNSUPPORTED ? TrafficStats.getTotalRxBytes() : bytes;
    }

    private static long txBytes(int uid) {
        long bytes = TrafficStats.getUidTxBytes(uid);
        return bytes == TrafficStats.UNSUPPORTED ? TrafficStats.getTotalTxBytes() : bytes;
    }

    private int uidOf(String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
