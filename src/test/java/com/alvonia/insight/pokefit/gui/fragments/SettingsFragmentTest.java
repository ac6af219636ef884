/*
 * Drives the settings screen of MainActivity under Robolectric and checks that each control writes
 * its AppSettings value and shows matching text. setUp stores the privacy acknowledgement and then
 * builds the activity, so the activity starts with it already set. It then opens the settings
 * screen before every test. The pick helper finds the NumberPicker inside the latest dialog, notes
 * the value it started on, sets a new value and confirms with OK. The assertions therefore cover
 * both the default a picker offers and what is stored and displayed afterwards.
 */
package com.alvonia.insight.pokefit.gui.fragments;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alvonia.insight.pokefit.AppSettings;
import com.alvonia.insight.pokefit.R;
import com.alvonia.insight.pokefit.gui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private AppSettings settings;
    private MainActivity activity;

    @Before
    public void setUp() {
        settings = new AppSettings(RuntimeEnvironment.getApplication());
        settings.setAckPrivacy(true);
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.buttonMenuSettings).performClick();
        // The click's work is posted to the main looper, so it has to be idled before the tests
        // can find the settings rows.
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first NumberPicker in the tree, or null if there is
     * none. The instanceof test in the loop condition means a leaf view that is not a picker ends
     * the loop at once.
     */
    private static NumberPicker picker(View view) {
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            NumberPicker found = picker(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the row's picker, shows what it offers, picks the value and presses OK. */
    private int pick(int row, int value) {
        activity.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = picker(dialog.getWindow().getDecorView());
        // Read before setValue, so the returned number is the value the dialog offered, not the
        // one picked.
        int offered = picker.getValue();
        picker.setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the OK handler's posted updates reach AppSettings and the row text before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
        return offered;
    }

    @Test
    public void pickersStoreTheirValues() {
        pick(R.id.layoutSettingsGender, 1);
        assertEquals(1, settings.getSettingsGender());
        assertEquals("Female", text(R.id.textViewSettingsGender));

        // The age picker opens on 20; after 33 is picked, both the stored setting and the row text
        // are 33.
        assertEquals(20, pick(R.id.layoutSettingsAge, 33));
        assertEquals(33, settings.getSettingsAge());
        assertEquals("33", text(R.id.textViewSettingsAge));

        pick(R.id.layoutSettingsHeight, 181);
        assertEquals(181, settings.getSettingsHeight());

        // The weight picker opens on 70 kg; picking 80 stores 80 and shows it with the "kg"
        // suffix.
        assertEquals(70, pick(R.id.layoutSettingsWeight, 80));
        assertEquals(80, settings.getSettingsWeight());
        assertEquals("80 kg", text(R.id.textViewSettingsWeight));
    }

    @Test
    public void imperialUnitsShowAndPickTheWeightInPounds() {
        activity.findViewById(R.id.layoutSettingsUnits).performClick();
        AlertDialog units = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, units.getListView().getCount());
        // Picks the second of the two entries; the assertions that follow show it is the imperial
        // one.
        units.getListView().performItemClick(units.getListView().getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();

        assertFalse(settings.getIsMetricMeasurementSystem());
        assertEquals("Imperial", text(R.id.textViewSettingsUnits));
        // The stored default of 70 kg is shown in pounds: 70 × 2.2046 ≈ 154.3, shown as 154.
        assertEquals("154 lb", text(R.id.textViewSettingsWeight));
        // The picker offers pounds (154), but the stored weight stays in kg: 176 lb ÷ 2.2046 ≈
        // 79.8, stored as 80.
        assertEquals(154, pick(R.id.layoutSettingsWeight, 176));
        assertEquals(80, settings.getSettingsWeight());
    }

    @Test
    public void switchesStoreTheirSettingsAndTheOverlayNeedsThePermission() {
        SwitchCompat overlay = activity.findViewById(R.id.switchSettingsShowOverlay);
        SwitchCompat screenOn = activity.findViewById(R.id.switchSettingsKeepScreenOn);
        // With overlay drawing refused, turning the switch on must leave the setting false and
        // show the explanatory toast.
        ShadowSettings.setCanDrawOverlays(false);
        overlay.setChecked(true);
        assertFalse(settings.getSettingsShowOverlay());
        assertEquals(activity.getString(R.string.permission_system_alert_window_not_requestable), ShadowToast.getTextOfLatestToast());

        ShadowSettings.setCanDrawOverlays(true);
        // Turning it off first matters because setChecked with the state the switch already has
        // fires no change listener.
        overlay.setChecked(false);
        overlay.setChecked(true);
        assertTrue(settings.getSettingsShowOverlay());

        screenOn.setChecked(false);
        assertFalse(settings.getSettingsKeepScreenOn());
        // Turning off keep-screen-on also disables the notification switch.
        assertFalse(activity.findViewById(R.id.switchSettingsShowNotification).isEnabled());
    }
}
