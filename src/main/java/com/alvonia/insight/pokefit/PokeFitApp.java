/*
 * Sets up the process: crash reporting starts before onCreate, and onCreate continues only in the
 * process named after the package. There it starts InsightCore, then either starts session
 * tracking or switches off the library's services, depending on the privacy acknowledgement. It
 * then tags crash reports with the device GUID, makes sure the two random IDs exist, and enables
 * or disables the upload service from the network's country code.
 */
package com.alvonia.insight.pokefit;

import android.app.Application;
import android.content.Context;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.pokefit.gui.MainActivity;
import com.alvonia.insight.pokefit.utils.NotificationUtils;
import com.alvonia.insight.pokefit.walgreens.WalgreensApiUtils;
import com.alvonia.insight.utils.ProcessUtils;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraHttpSender;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

/**
 * Crash reports are formatted as JSON and sent with an HTTP PUT; BuildConfig supplies the build
 * fields ACRA reads.
 */
@AcraCore(buildConfigClass = BuildConfig.class, reportFormat = StringFormat.JSON)
@AcraHttpSender(uri = "https://reports.example/acra/acraproxy.php", httpMethod = HttpSender.Method.PUT)

public class PokeFitApp extends Application implements InsightCore.OnGuidChangedListener {

    private static final boolean DEBUG_WALGREENS = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Initialized here rather than in onCreate, so crashes during onCreate are reported; it
        // runs in every process because the process check comes later.
        ACRA.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Make sure initialization is only run in one process
        if (!ProcessUtils.processEqualsPackageName(this)) {
            // Secondary processes stop here and skip every settings write below.
            return;
        }

        // Init Insight Core library
        InsightCore.init(this, R.raw.insightconfig);

        // Load settings
        AppSettings appSettings = new AppSettings(this);
        // Only an acknowledged privacy policy starts session tracking; otherwise the library
        // services are switched off again on every launch.
        if (appSettings.getAckPrivacy()) {

            // Init manager
            PokeFitManager.init(this);

            InsightCore.setWifiScanServiceEnabled(true);
        } else {

            // Disable library services
            InsightCore.setAppUsageServiceEnabled(false);
            InsightCore.setConnectivityTestEnabled(false);
            InsightCore.setCoverageMapperServiceEnabled(false);
            InsightCore.setVoiceServiceEnabled(false);
            InsightCore.setTrafficAnalyzerEnabled(false);
            // Privacy is already known to be unacknowledged below, so the update notification is
            // posted only when the terms were accepted.
            InsightCore.setWifiScanServiceEnabled(false);

            // Check if terms are ack'd
            if (!appSettings.getAckPrivacy() && appSettings.getAckTerms()) {

                    // Add notification to update tracking settings
                    NotificationUtils.addNotification(
                            this,
                            MainActivity.class,
                            null,
                            NotificationUtils.NOTIFICATION_ID_INFO,
                            R.string.notification_update_policy_title,
                            R.string.notification_update_policy_message);
            }
        }

        ACRA.getErrorReporter().putCustomData("GUID", InsightCore.getGUID());
        // A fixed string is attached to each report alongside the GUID.
        ACRA.getErrorReporter().putCustomData("CORE", "20191028104847");

        // Keeps the GUID tag current if InsightCore replaces the GUID later.
        InsightCore.setOnGuidChangedListener(this);

        AppSettings walgreensSettings = new AppSettings(this);

        // Check if user device ID is set
        if (walgreensSettings.getUserDeviceId() == -1) {
            walgreensSettings.setUserDeviceId(WalgreensApiUtils.getRandomUserDeviceId());
        }

        // Check if unique activity ID is set
        if (walgreensSettings.getUniqueActivityId().equals("")) {
            walgreensSettings.setUniqueActivityId(WalgreensApiUtils.getRandomUniqueActivityId());
        }

        // Check the network's mobile country code
        String mcc = InsightCore.getRadioController().getRadioInfo().MCC;
        // Example: MCC 302 or 311 enables the service; 262 disables it, because it neither equals
        // 302 nor starts with 31.
        if (mcc.equals("302") || mcc.startsWith("31")) {

            // Enable Walgreens service for appropriate MCC's
            walgreensSettings.setWalgreensEnabled(true);

        } else {

            // Disable Walgreens service and clear stored tokens
            walgreensSettings.setWalgreensEnabled(false);
            // These values match the AppSettings getter defaults, so a disabled service looks the
            // same as a fresh install.
            walgreensSettings.setAccessToken("");
            walgreensSettings.setRefreshToken("");
            walgreensSettings.setAccessTokenExpirationDate(0);
            walgreensSettings.setRefreshTokenExpirationDate(0);
            walgreensSettings.setTransactionId(-1);
        }
    }

    @Override
    public void OnGuidChanged(String guid) {
        // Skips the update while ACRA is not initialised.
        if (ACRA.isInitialised()) {
            ACRA.getErrorReporter().putCustomData("GUID", guid);
        }
    }
}
