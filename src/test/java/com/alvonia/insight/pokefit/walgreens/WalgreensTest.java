/*
 * Tests the Walgreens login, token renewal, session upload and points screen against a local
 * PartnerServer reached through the walgreens.api.url system property. setUp sets that property
 * before any activity is built, because the login page's address follows it; tearDown stops the
 * server and clears the property. logIn fetches an authorization code from the server's authorize
 * endpoint and exchanges it with requestAccessToken. loginPageStarts feeds a redirect to the login
 * activity's WebViewClient through a WebView that only records stopLoading. Background work is
 * awaited with await or drainSerialExecutor, or run by hand through an overridden AsyncTask
 * executor.
 */
package com.alvonia.insight.pokefit.walgreens;

import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.alvonia.insight.pokefit.AppSettings;
import com.alvonia.insight.pokefit.R;
import com.alvonia.insight.pokefit.data.PokeSession;
import com.alvonia.insight.pokefit.database.HistoryDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubs.PartnerServer;

import static com.alvonia.insight.pokefit.TestUtils.await;
import static com.alvonia.insight.pokefit.TestUtils.drainSerialExecutor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WalgreensTest {

    /**
     * Sent as redirect_uri to the authorize endpoint; the tests only compare redirects against
     * this prefix and never load it.
     */
    private static final String REDIRECT = "https://redirect.example/walgreens.php";

    private PartnerServer server;
    private Application app;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        server = new PartnerServer(0);
        System.setProperty("walgreens.api.url", server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        settings = new AppSettings(app);
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so that a later test gets the default walgreens.com address unless it sets its
        // own.
        System.clearProperty("walgreens.api.url");
    }

    /** The redirect that the partner's login page sends the WebView to. */
    private static String loginRedirect(String page) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        // With redirects off, the 302 itself and its Location header stay readable instead of
        // being followed.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    private void logIn() throws Exception {
        // The text after "code=" in the Location is the authorization code handed to the token
        // exchange.
        String code = loginRedirect(server.getBaseUrl() + "/oauth/authorize?redirect_uri=" + REDIRECT).split("code=")[1];
        assertTrue(WalgreensApiUtils.requestAccessToken(app, code, 7));
    }

    /**
     * Set by the recording WebView; JUnit builds a new test instance for each test, so it starts
     * false every time.
     */
    private boolean stopped;

    /** Starts the page in a WebView that records whether its load was stopped. */
    private WalgreensLoginActivity loginPageStarts(String url) {
        WalgreensLoginActivity activity = Robolectric.setupActivity(WalgreensLoginActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        // Overriding stopLoading lets the test see whether the client stopped the load of the
        // redirect page.
        WebView recording = new WebView(activity) {
            @Override
            public void stopLoading() {
                stopped = true;
            }
        };
        // Robolectric's WebView loads nothing, so a page start is simulated by calling the
        // activity's client directly with the recording view.
        shadowOf(webView).getWebViewClient().onPageStarted(recording, url, null);
        return activity;
    }

    private static PokeSession session(long start, double distance, long steps, int transmitted) {
        PokeSession s = new PokeSession();
        s.timestampOnStart = start;
        // Each session lasts one second; transmitted is the transmittedToWalgreens mark being
        // tested.
        s.timestampOnEnd = start + 1000;
        s.distance = distance;
        s.steps = steps;
        s.transmittedToWalgreens = transmitted;
        return s;
    }

    private AppCompatActivity showFragment() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup because AppCompat views need an AppCompat theme when they
        // are created.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        // commitNow runs the transaction at once, so the fragment's views exist when this returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new WalgreensFragment()).commitNow();
        return activity;
    }

    @Test
    public void loginPageFollowsTheSettingAndItsRedirectWithCodeStoresTokens() throws Exception {
        WalgreensLoginActivity page = Robolectric.setupActivity(WalgreensLoginActivity.class);
        String loaded = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(server.getBaseUrl() + "/oauth/authorize?client_id="));
        String redirect = loginRedirect(loaded);
        // The code comes back over TLS, and the redirect page itself is not loaded.
        assertTrue(redirect, redirect.startsWith(REDIRECT + "?code="));
        // A redirect carrying a code must stop the load; the token exchange that follows finishes
        // asynchronously, hence the await on finishing.
        WalgreensLoginActivity activity = loginPageStarts(redirect);
        assertTrue(stopped);

        await(activity::isFinishing);
        assertFalse(settings.getAccessToken().isEmpty());
        assertFalse(settings.getRefreshToken().isEmpty());
        assertTrue(settings.getAccessTokenExpirationDate() > System.currentTimeMillis());
        assertTrue(WalgreensApiUtils.isLoggedIn(app));

        // Without the property, the login page falls back to the public walgreens.com authorize
        // address.
        System.clearProperty("walgreens.api.url");
        page = Robolectric.setupActivity(WalgreensLoginActivity.class);
        loaded = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("https://www.walgreens.com/oauth/authorize.jsp?client_id="));
    }

    @Test
    public void loginRedirectWithErrorStoresNothing() {
        // An error redirect finishes the activity at once, so no await is needed, and no tokens
        // are stored.
        WalgreensLoginActivity activity = loginPageStarts(REDIRECT + "?error_code=access_denied");

        assertTrue(activity.isFinishing());
        assertEquals("", settings.getAccessToken());
        assertFalse(WalgreensApiUtils.isLoggedIn(app));
    }

    @Test
    public void expiredAccessTokenIsRenewedWhileTheRefreshTokenIsValid() throws Exception {
        logIn();
        String first = settings.getAccessToken();
        // An expiry 1 ms in the past makes isLoggedIn renew the token through the still-valid
        // refresh token, which yields a different access token.
        settings.setAccessTokenExpirationDate(System.currentTimeMillis() - 1);

        assertTrue(WalgreensApiUtils.isLoggedIn(app));
        assertFalse(first.equals(settings.getAccessToken()));

        settings.setAccessTokenExpirationDate(System.currentTimeMillis() - 1);
        // With both tokens expired there is nothing to renew with, so the user counts as logged
        // out.
        settings.setRefreshTokenExpirationDate(System.currentTimeMillis() - 1);
        assertFalse(WalgreensApiUtils.isLoggedIn(app));
    }

    @Test
    public void uploadSendsSessionsMarkedZeroAndTwoAndMarksThemSent() throws Exception {
        HistoryDatabase db = new HistoryDatabase(app);
        db.addOrUpdatePokeSession(session(1000, 1000, 550, 0));
        db.addOrUpdatePokeSession(session(2000, 5000, 5000, 1));
        db.addOrUpdatePokeSession(session(3000, 200, 100, 2));

        // Before login nothing is sent, and both the 0- and 2-marked sessions remain
        // untransmitted; the 1-marked one already counts as sent.
        WalgreensApiUtils.uploadAllUntransmittedData(app);
        // Runs the upload tasks queued on the serial executor, so the database reflects their
        // result.
        drainSerialExecutor();
        assertEquals(2, db.getUntransmittedPokeSessions().size());

        logIn();
        WalgreensApiUtils.uploadAllUntransmittedData(app);
        drainSerialExecutor();

        assertEquals(0, db.getUntransmittedPokeSessions().size());
        // 1000 m and 550 steps give 15 points, 200 m and 100 steps give 3; the session already
        // marked 1 is not sent again.
        assertEquals("18", WalgreensApiUtils.requestBalanceRewardsPointsTotals(settings.getAccessToken(), 1).total_rewards_points);
    }

    @Test
    public void fragmentShowsPointsAndLogsOut() throws Exception {
        logIn();
        new HistoryDatabase(app).addOrUpdatePokeSession(session(1000, 1000, 550, 0));
        WalgreensApiUtils.uploadAllUntransmittedData(app);
        drainSerialExecutor();

        AppCompatActivity activity = showFragment();
        TextView points = activity.findViewById(R.id.textViewWalgreensPoints);
        Button button = activity.findViewById(R.id.buttonWalgreens);
        // 15 is the points total for the single uploaded session of 1000 m and 550 steps.
        await(() -> "15".contentEquals(points.getText()));
        assertEquals(app.getString(R.string.walgreens_logout), button.getText().toString());

        // While logged in the button logs out; afterwards it reads login again and the access
        // token is cleared.
        button.performClick();
        await(() -> app.getString(R.string.walgreens_login).contentEquals(button.getText()));
        assertEquals("", settings.getAccessToken());
        assertFalse(WalgreensApiUtils.isLoggedIn(app));
    }

    @Test
    public void pointsArrivingAfterTheScreenIsLeftAreStillShown() throws Exception {
        logIn();
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are collected instead of run, so the test decides when each background step
        // happens relative to the fragment's removal.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        AppCompatActivity activity = showFragment();
        tasks.remove(0).run();
        // Delivers the first task's result on the main thread before the fragment goes away.
        ShadowLooper.idleMainLooper();
        // The view is looked up while the fragment is still attached; it is then checked after
        // removal to prove the late points result still reaches it.
        TextView desc = activity.findViewById(R.id.textViewWalgreensPointsDesc);
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).commitNow();

        // The login check is done; the points request runs only now, with the screen left.
        tasks.remove(0).run();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.walgreens_points), desc.getText().toString());
    }

    @Test
    public void failingServiceLeadsToForcedLogout() throws Exception {
        logIn();
        // With the server stopped, the points request fails, so the description shows the error
        // text.
        server.stop();

        AppCompatActivity activity = showFragment();
        Button button = activity.findViewById(R.id.buttonWalgreens);
        TextView desc = activity.findViewById(R.id.textViewWalgreensPointsDesc);
        await(() -> app.getString(R.string.walgreens_points_error).contentEquals(desc.getText()));

        button.performClick();
        // The click shows a confirmation dialog; pressing its positive button forces the logout,
        // which clears both tokens and resets the transaction id to -1.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> settings.getAccessToken().isEmpty());
        assertEquals("", settings.getRefreshToken());
        assertEquals(-1, settings.getTransactionId());
        assertEquals(app.getString(R.string.walgreens_login), button.getText().toString());
    }
}
