/*
 * Stand-in for the InsightCore SDK's entry point, which can't be had. init reads
 * res/raw/insightconfig; the services' switches are kept across restarts. Of the services only
 * app-usage detection runs here: the other switches only record their value.
 */
package com.alvonia.insight;

import android.content.Context;

import com.alvonia.insight.controller.RadioController;
import com.alvonia.insight.controller.WifiController;
import com.alvonia.insight.database.DatabaseHelper;
import com.alvonia.insight.database.StatsDatabase;
import com.alvonia.insight.manager.AppUsageManager;
import com.alvonia.insight.upload.UploadManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class InsightCore {

    public interface OnGuidChangedListener {
        void OnGuidChanged(String guid);
    }

    private static final String APP_USAGE = "APP_USAGE_SERVICE";

    private static InsightConfig sConfig;
    private static InsightSettings sSettings;
    private static RadioController sRadioController;
    private static WifiController sWifiController;
    private static DatabaseHelper sDatabaseHelper;
    private static StatsDatabase sStatsDatabase;
    private static AppUsageManager sAppUsageManager;
    private static UploadManager sUploadManager;
    private static OnGuidChangedListener sOnGuidChangedListener;

    public static void init(Context context, int configResource) {
        Context appContext = context.getApplicationContext();
        Properties properties = new Properties();
        try (InputStream in = appContext.getResources().openRawResource(configResource)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("insightconfig can't be read", e);
        }
        if (sAppUsageManager != null) {
            sAppUsageManager.stop();
        }
        sConfig = new InsightConfig(properties);
        sSettings = new InsightSettings(appContext);
        sRadioController = new RadioController(appContext);
        sWifiController = new WifiController(appContext);
        sDatabaseHelper = new DatabaseHelper(appContext);
        sStatsDatabase = new StatsDatabase(appContext);
        sAppUsageManager = new AppUsageManager(appContext);
        sUploadManager = new UploadManager(appContext, sConfig);
        if (sSettings.isEnabled(APP_USAGE)) {
            sAppUsageManager.start();
        }
    }

    public static void setAppUsageServiceEnabled(boolean enabled) {
        sSettings.setEnabled(APP_USAGE, enabled);
        if (enabled) {
            sAppUsageManager.start();
        } else {
            sAppUsageManager.stop();
        }
    }

    public static void setConnectivityTestEnabled(boolean enabled) {
        sSettings.setEnabled("CONNECTIVITY_TEST", enabled);
    }

    public static void setCoverageMapperServiceEnabled(boolean enabled) {
        sSettings.setEnabled("COVERAGE_MAPPER_SERVICE", enabled);
    }

    public static void setVoiceServiceEnabled(boolean enabled) {
        sSettings.setEnabled("VOICE_SERVICE", enabled);
    }

    public static void setTrafficAnalyzerEnabled(boolean enabled) {
        sSettings.setEnabled("TRAFFIC_ANALYZER", enabled);
    }

    public static void setWifiScanServiceEnabled(boolean enabled) {
        sSettings.setEnabled("WIFI_SCAN_SERVICE", enabled);
    }

    public static String getGUID() {
        return sSettings.getGuid();
    }

    public static void setOnGuidChangedListener(OnGuidChangedListener listener) {
        sOnGuidChangedListener = listener;
    }

    static void guidCreated(String guid) {
        if (sOnGuidChangedListener != null) {
            sOnGuidChangedListener.OnGuidChanged(guid);
        }
    }

    public static InsightConfig getInsightConfig() {
        return sConfig;
    }

    public static InsightSettings getInsightSettings() {
        return sSettings;
    }

    public static WifiController getWifiController() {
        return sWifiController;
    }

    public static DatabaseHelper getDatabaseHelper() {
        return sDatabaseHelper;
    }

    public static StatsDatabase getStatsDatabase() {
        return sStatsDatabase;
    }

    public static RadioController getRadioController() {
        return sRadioController;
    }

    public static AppUsageManager getAppUsageManager() {
        return sAppUsageManager;
    }

    public static UploadManager getUploadManager() {
        return sUploadManager;
    }

    /** Starts usage detection anew, e.g. once usage access has been granted. */
    public static void reInitializeForegroundAppDetector() {
        sAppUsageManager.stop();
        if (sSettings.isEnabled(APP_USAGE)) {
            sAppUsageManager.start();
        }
    }

    public static void DEBUG_uploadFiles() {
        sUploadManager.uploadFiles(false);
    }
}
