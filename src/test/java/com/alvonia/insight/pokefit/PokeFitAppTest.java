/*
 * Checks what PokeFitApp.onCreate decides from the network operator and what it leaves alone
 * across restarts. restartOn sets the operator on the shadow TelephonyManager and then calls
 * onCreate again on the same application object, so settings written earlier in a test are still
 * there. Each test then reads AppSettings and, where the UI matters, starts MainActivity to see
 * whether the partner menu button shows.
 */
package com.alvonia.insight.pokefit;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import com.alvonia.insight.pokefit.gui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PokeFitAppTest {

    /** Starts the app again on a network with the given operator. */
    private static PokeFitApp restartOn(String networkOperator) {
        PokeFitApp app = (PokeFitApp) RuntimeEnvironment.getApplication();
        // Must be set before onCreate, which is where the operator takes effect.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator(networkOperator);
        app.onCreate();
        return app;
    }

    @Test
    public void northAmericanNetworkEnablesThePartnerEntry() {
        // The operator code begins with 310, a North American mobile country code.
        PokeFitApp app = restartOn("310260");

        assertTrue(new AppSettings(app).getWalgreensEnabled());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonMenuWalgreens).getVisibility());
    }

    @Test
    public void otherNetworkDisablesThePartnerAndClearsItsTokens() {
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        settings.setWalgreensEnabled(true);
        settings.setAccessToken("access");
        settings.setRefreshToken("refresh");
        settings.setAccessTokenExpirationDate(5);
        settings.setTransactionId(9);

        // Everything written above must be reset by onCreate: flag off, empty tokens, zero expiry
        // and a transaction id of -1.
        restartOn("23415");

        assertFalse(settings.getWalgreensEnabled());
        assertEquals("", settings.getAccessToken());
        assertEquals("", settings.getRefreshToken());
        assertEquals(0, settings.getAccessTokenExpirationDate());
        assertEquals(-1, settings.getTransactionId());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.buttonMenuWalgreens).getVisibility());
    }

    @Test
    public void deviceAndActivityIdsAreMadeOnce() {
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        int deviceId = settings.getUserDeviceId();
        String activityId = settings.getUniqueActivityId();
        assertNotEquals(-1, deviceId);
        assertFalse(activityId.isEmpty());

        // Ids read before the restart must come back unchanged, so onCreate must not make new ones
        // when they already exist.
        restartOn("310260");

        assertEquals(deviceId, settings.getUserDeviceId());
        assertEquals(activityId, settings.getUniqueActivityId());
    }
}
