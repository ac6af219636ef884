/*
 * Drives the first launch of MainActivity under Robolectric. The terms dialog blocks the app until
 * both boxes are checked. OK stores both acknowledgements and lets foreground detection start the
 * overlay service, while Cancel finishes the activity without storing or starting anything. The
 * settings outlive the activity, so a second launch in the same test sees the acknowledgements and
 * skips the dialog.
 */
package com.alvonia.insight.pokefit.gui;

import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.widget.CheckBox;

import com.alvonia.insight.pokefit.AppSettings;
import com.alvonia.insight.pokefit.FlavorConfig;
import com.alvonia.insight.pokefit.PokeFitOverlayService;
import com.alvonia.insight.pokefit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void termsDialogGatesTheFirstRunAndOkStartsTracking() {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        CheckBox privacy = dialog.findViewById(R.id.checkBoxPrivacy);
        CheckBox terms = dialog.findViewById(R.id.checkBoxTerms);
        // OK follows both boxes: it is disabled with none or one checked, enabled with both, and
        // disabled again as soon as one is unchecked.
        assertFalse(dialog.findViewById(R.id.buttonOk).isEnabled());
        privacy.setChecked(true);
        assertFalse(dialog.findViewById(R.id.buttonOk).isEnabled());
        terms.setChecked(true);
        assertTrue(dialog.findViewById(R.id.buttonOk).isEnabled());
        privacy.setChecked(false);
        assertFalse(dialog.findViewById(R.id.buttonOk).isEnabled());
        privacy.setChecked(true);

        dialog.findViewById(R.id.buttonOk).performClick();

        AppSettings settings = new AppSettings(app);
        assertTrue(settings.getAckPrivacy());
        assertTrue(settings.getAckTerms());
        assertFalse(dialog.isShowing());
        // Tracking runs: the game coming to the foreground starts the overlay service.
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // A foreground event for the target package stands in for the game being opened.
        shadowOf(usage).addEvent(FlavorConfig.TARGET_PACKAGE_NAME, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Advancing the main looper two seconds lets scheduled work pick up the injected event
        // before the started service is checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(PokeFitOverlayService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // Resetting means getLatestDialog reflects only the second launch. That launch may show no
        // dialog or another one, but never the terms dialog.
        ShadowDialog.reset();
        Robolectric.setupActivity(MainActivity.class);
        Dialog later = ShadowDialog.getLatestDialog();
        assertTrue(later == null || later.findViewById(R.id.checkBoxTerms) == null);
    }

    @Test
    public void cancelLeaves() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(new AppSettings(activity).getAckPrivacy());
        // Cancel must also leave no started service behind.
        assertNull(shadowOf(activity).getNextStartedService());
    }
}
