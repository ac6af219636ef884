/*
 * Tests MainActivity's startup checks and its navigation drawer under Robolectric. setUp
 * acknowledges terms and privacy so the first-run dialog is skipped, and starts a local
 * ResultCollector whose port reaches the upload code through the insight.UPLOAD_URL system
 * property; tearDown stops it and clears the property. Helpers grant runtime permissions, set the
 * usage-stats app op, find the alert currently showing and place a result file in the upload
 * folder. Tests then check dialogs, started intents, the fragment in content_frame, and files
 * arriving in the collector's folder.
 */
package com.alvonia.insight.pokefit.gui;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.manager.listener.AppUsageManagerListener;
import com.alvonia.insight.pokefit.AppSettings;
import com.alvonia.insight.pokefit.FlavorConfig;
import com.alvonia.insight.pokefit.R;
import com.alvonia.insight.pokefit.gui.fragments.HistoryFragment;
import com.alvonia.insight.pokefit.gui.fragments.ImprintFragment;
import com.alvonia.insight.pokefit.gui.fragments.LegalNotesFragment;
import com.alvonia.insight.pokefit.gui.fragments.PrivacyPolicyFragment;
import com.alvonia.insight.pokefit.gui.fragments.SettingsFragment;
import com.alvonia.insight.pokefit.gui.fragments.TermsFragment;
import com.alvonia.insight.pokefit.utils.PermissionUtils;
import com.alvonia.insight.pokefit.walgreens.WalgreensFragment;
import com.alvonia.insight.results.AppUsageSessionResult;
import com.alvonia.insight.upload.UploadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.ResultCollector;

import static com.alvonia.insight.pokefit.TestUtils.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each test gets a fresh folder that the collector writes into and that is removed afterwards.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private Context app;
    private AppSettings settings;
    private ResultCollector collector;
    private File collected;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = new AppSettings(app);
        settings.setAckTerms(true);
        settings.setAckPrivacy(true);
        collected = temporaryFolder.newFolder();
        // The collector's port is read back with getPort, so the URL can only be built after it is
        // constructed.
        collector = new ResultCollector(0, collected);
        // The property is set before any activity starts, so every upload in the test goes to the
        // collector.
        System.setProperty("insight.UPLOAD_URL", "http://127.0.0.1:" + collector.getPort() + "/upload");
    }

    @After
    public void tearDown() {
        collector.stop();
        // Clearing the property keeps this test's collector address out of later tests in the same
        // JVM.
        System.clearProperty("insight.UPLOAD_URL");
    }

    private void grantPermissions() {
        // These three permissions are the set the activity requests when they are missing; the
        // denial test skips this helper and sees exactly three requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void usageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The mode is set for this process's uid and package. MODE_IGNORED makes startup ask for
        // usage access, and MODE_ALLOWED lets it go on, as the usage access test shows.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not an AlertDialog or has been dismissed, so
        // assertNull(latestAlert()) means no alert is showing.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static String title(AlertDialog dialog) {
        // Reads the title from the appcompat alertTitle view inside the dialog's layout.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click runs the work the click posted before the test checks intents or
        // dialogs.
        ShadowLooper.idleMainLooper();
    }

    private File storedResult() throws Exception {
        // Writes a minimal JSON object under the upload folder. Tests treat the file vanishing
        // there and a copy with the same name appearing in the collector folder as a finished
        // upload.
        File result = new File(UploadManager.getUploadFolder(app), "BWR-1.json");
        try (FileWriter writer = new FileWriter(result)) {
            writer.write("{}");
        }
        return result;
    }

    @Test
    public void usageAccessDialogOpensTheSettingsAndTheReturnRestartsDetection() {
        grantPermissions();
        // Usage access is denied while the usage service is enabled, so startup shows the
        // usage-stats dialog.
        usageAccess(AppOpsManager.MODE_IGNORED);
        InsightCore.setAppUsageServiceEnabled(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(app.getString(R.string.permission_dialog_usage_stats_header), title(latestAlert()));
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // The positive button must open the usage access settings for a result; its intent is
        // reused below to deliver the return.
        ShadowActivity.IntentForResult settingsScreen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settingsScreen.intent.getAction());

        // Back without access: asked again.
        ShadowDialog.reset();
        // Coming back canceled, with access still ignored, must bring the same dialog back.
        shadowOf(activity).receiveResult(settingsScreen.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.permission_dialog_usage_stats_header), title(latestAlert()));

        // Back with access: detection follows the apps in the foreground.
        ShadowDialog.reset();
        usageAccess(AppOpsManager.MODE_ALLOWED);
        List<String> started = new ArrayList<>();
        // The listener records the package name of every usage start, so the test can see that
        // detection runs after access is granted.
        InsightCore.getAppUsageManager().addAppUsageManagerListener(new AppUsageManagerListener() {
            public void onAppUsageStart(AppUsageSessionResult result) {
                started.add(result.PackageName);
            }

            public void onAppUsageResult(AppUsageSessionResult result) {
            }
        });
        // Coming back with access now allowed must show no dialog and restart detection.
        shadowOf(activity).receiveResult(settingsScreen.intent, Activity.RESULT_OK, null);
        assertNull(latestAlert());
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(FlavorConfig.TARGET_PACKAGE_NAME, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Two seconds of looper time let detection see the injected foreground event.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(FlavorConfig.TARGET_PACKAGE_NAME, started.get(0));
    }

    @Test
    public void permissionDeniedForGoodLeadsToTheAppSettings() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Nothing is granted in this test, so startup requests all three permissions.
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, requested.length);

        // Every result is -1, which is PackageManager.PERMISSION_DENIED, so all three are refused.
        activity.onRequestPermissionsResult(PermissionUtils.REQUEST_CODE, requested, new int[] {-1, -1, -1});
        assertEquals(app.getString(R.string.runtime_permission_settings), latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);

        Intent appSettings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        // The positive button opens the app details screen for this package, and the activity
        // finishes.
        assertEquals("package:" + app.getPackageName(), appSettings.getData().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void powerSaveModeUploadsTheStoredResults() throws Exception {
        grantPermissions();
        File result = storedResult();
        // With power save mode on, startup alone must upload the stored result.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);

        Robolectric.setupActivity(MainActivity.class);

        await(() -> !result.exists());
        // The copy in the collector folder proves the file was sent, not just deleted.
        assertTrue(new File(collected, "BWR-1.json").exists());
    }

    @Test
    public void partnerWelcomeIsShownOnceWhenThePartnerIsEnabled() {
        grantPermissions();
        // The partner flag is enabled, so startup shows the partner welcome dialog.
        settings.setWalgreensEnabled(true);
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(app.getString(R.string.walgreens_dialog_welcome_title), title(latestAlert()));

        ShadowDialog.reset();
        // A second launch with the same settings shows no alert, so the welcome is remembered once
        // shown.
        Robolectric.setupActivity(MainActivity.class);
        assertNull(latestAlert());
    }

    private static Fragment shown(MainActivity activity) {
        // content_frame holds whichever screen the drawer last selected.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // One second of looper time lets the click's fragment transaction and drawer close run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void drawerEntriesShowTheirScreens() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
        // History is the screen shown after startup.
        assertTrue(shown(activity) instanceof HistoryFragment);

        // entries[i] must show screens[i]; the last entry returns to history, so the same-entry
        // check below starts there.
        int[] entries = {R.id.buttonMenuSettings, R.id.buttonMenuTerms, R.id.buttonMenuPrivacy, R.id.buttonMenuLegal,
                R.id.buttonMenuImprint, R.id.buttonMenuWalgreens, R.id.buttonMenuHistory};
        Class<?>[] screens = {SettingsFragment.class, TermsFragment.class, PrivacyPolicyFragment.class, LegalNotesFragment.class,
                ImprintFragment.class, WalgreensFragment.class, HistoryFragment.class};
        for (int i = 0; i < entries.length; i++) {
            tap(activity, entries[i]);
            // The simple class name is the failure message, so a failure names the entry that went
            // wrong.
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown(activity)));
        }

        // The same entry again only closes the drawer.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Fragment history = shown(activity);
        drawer.openDrawer(activity.findViewById(R.id.navigation_drawer), false);
        tap(activity, R.id.buttonMenuHistory);
        // Tapping the entry of the current screen keeps the same fragment instance rather than
        // creating a new one.
        assertSame(history, shown(activity));
        // Robolectric draws no frames, so the drawer's slide is driven here.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // computeScroll advances the drawer's slide; 20 rounds of 50 ms give one second,
            // enough for it to close.
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(activity.findViewById(R.id.navigation_drawer)));

        // FAQ opens the browser and keeps the screen.
        tap(activity, R.id.buttonMenuFAQ);
        // FAQ starts an ACTION_VIEW intent for the browser instead of replacing the fragment.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://fitness-app.example/faq", browser.getData().toString());
        assertSame(history, shown(activity));
    }

    @Test
    public void termsScreenStartsTheDebugUploadAfterMoreThanTenQuickTaps() throws Exception {
        // No power save mode here, so the stored result stays put until the taps trigger the
        // upload.
        File result = storedResult();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        tap(activity, R.id.buttonMenuTerms);
        TextView terms = shown(activity).getView().findViewById(R.id.textViewTerms);
        // The terms text loads asynchronously; the taps only count once the text is in place.
        await(() -> terms.getText().toString().contains(app.getString(R.string.terms)));

        // Eleven taps show no toast; the twelfth shows DEBUG_UPLOAD and sends the stored result.
        for (int i = 0; i < 11; i++) {
            terms.performClick();
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        terms.performClick();

        assertEquals("DEBUG_UPLOAD", ShadowToast.getTextOfLatestToast());
        await(() -> !result.exists());
        assertTrue(new File(collected, "BWR-1.json").exists());
    }

    @Test
    public void privacyScreenShowsAndCopiesTheUserId() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        tap(activity, R.id.buttonMenuPrivacy);
        TextView policy = shown(activity).getView().findViewById(R.id.textViewTerms);
        // The privacy screen includes InsightCore's GUID in its text, and buttonGuid copies it.
        String guid = InsightCore.getGUID();
        await(() -> policy.getText().toString().contains(guid));

        shown(activity).getView().findViewById(R.id.buttonGuid).performClick();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied GUID is the text of the clipboard's first item.
        assertEquals(guid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void termsAndPrivacyTextsStillLoadWhenTheirScreensAreLeftFirst() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is collected instead of run, so both text loads stay pending while their
        // screens are replaced.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        tap(activity, R.id.buttonMenuTerms);
        TextView terms = shown(activity).getView().findViewById(R.id.textViewTerms);
        tap(activity, R.id.buttonMenuPrivacy);
        TextView policy = shown(activity).getView().findViewById(R.id.textViewTerms);
        tap(activity, R.id.buttonMenuLegal);

        // The loads run only now, with both screens left.
        for (Runnable load : new ArrayList<>(loads)) {
            // Iterating a copy keeps tasks queued while a load runs from changing the list being
            // walked.
            load.run();
        }
        // Idling delivers the loads' results posted to the main thread into the views.
        ShadowLooper.idleMainLooper();
        // The views kept from the left screens must still receive their text.
        assertTrue(terms.getText().toString().contains(app.getString(R.string.terms)));
        assertTrue(policy.getText().toString().contains(InsightCore.getGUID()));
    }

    @Test
    public void legalNotesShowTheVersionAndImprintItsText() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        tap(activity, R.id.buttonMenuLegal);
        TextView notes = shown(activity).getView().findViewById(R.id.textViewLegalNotes);
        // The legal notes load asynchronously; the wait ends once the version and build line
        // appears.
        await(() -> notes.getText().toString().contains("Version 1.4.0, Build 2019102802"));

        tap(activity, R.id.buttonMenuImprint);
        TextView imprint = shown(activity).getView().findViewById(R.id.textViewLegalNotes);
        // The imprint screen reuses textViewLegalNotes, and its text must equal the imprint string
        // exactly.
        assertEquals(app.getString(R.string.imprint), imprint.getText().toString());
    }
}
