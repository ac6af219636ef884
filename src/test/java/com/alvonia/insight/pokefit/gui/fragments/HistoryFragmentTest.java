/*
 * Tests the history list and details screens through MainActivity, with native graphics so that
 * views really draw. setUp acknowledges privacy, grants the permissions and points the partner
 * upload URL at a local port. The `session` helper writes a thirty-minute session at a given day
 * and hour straight into HistoryDatabase before the activity starts, so the fragment reads it when
 * it is created. Tests check the adapter's day and session rows, switching away from the empty
 * state on refresh, the upload icons, long-press deletion, the detail rows, map pixels and the
 * shared card image.
 */
package com.alvonia.insight.pokefit.gui.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alvonia.insight.pokefit.AppSettings;
import com.alvonia.insight.pokefit.R;
import com.alvonia.insight.pokefit.data.PokeSession;
import com.alvonia.insight.pokefit.data.PokeSessionWaypoint;
import com.alvonia.insight.pokefit.database.HistoryDatabase;
import com.alvonia.insight.pokefit.gui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static com.alvonia.insight.pokefit.TestUtils.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics make render() produce real pixels, which hasColor depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryFragmentTest {

    private HistoryDatabase db;

    @Before
    public void setUp() {
        new AppSettings(RuntimeEnvironment.getApplication()).setAckPrivacy(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        db = new HistoryDatabase(RuntimeEnvironment.getApplication());
        // Uploads, tried on every refresh, find no service here.
        System.setProperty("walgreens.api.url", "http://127.0.0.1:9");
    }

    @After
    public void tearDown() {
        System.clearProperty("walgreens.api.url");
    }

    /**
     * Calendar.set leaves the current milliseconds in place, so start timestamps differ from run
     * to run; tests only compare them with each other. The calendar month is zero-based, so the
     * session stores month 12 separately.
     */
    private PokeSession session(int day, int hour, double distance, int transmitted) {
        Calendar start = Calendar.getInstance();
        start.set(2026, Calendar.DECEMBER, day, hour, 0, 0);
        PokeSession s = new PokeSession();
        s.timestampOnStart = start.getTimeInMillis();
        s.timestampOnEnd = s.timestampOnStart + 30 * 60000;
        s.duration = 30 * 60000;
        s.year = 2026;
        s.month = 12;
        s.day = day;
        s.distance = distance;
        s.steps = 2000;
        s.caloriesBurned = 120;
        // These values show as "2.50 MB" and "3.000 %" in the details test.
        s.transferredData = 2500000;
        s.batteryDrain = 3;
        s.transmittedToWalgreens = transmitted;
        db.addOrUpdatePokeSession(s);
        return s;
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.history_results_listView);
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void dayRowsSumTheirSessionsNewestFirst() {
        PokeSession early = session(1, 9, 1000, 0);
        PokeSession late = session(1, 14, 2500, 0);
        PokeSession nextDay = session(2, 8, 400, 0);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        ListAdapter adapter = list(activity).getAdapter();
        // Three sessions over two days give 2 day rows + 3 session rows = 5, newest first: day 2,
        // its session, day 1, the 14:00 session, the 9:00 session.
        assertEquals(5, adapter.getCount());
        PokeSession day2 = (PokeSession) adapter.getItem(0);
        PokeSession day1 = (PokeSession) adapter.getItem(2);
        assertTrue(day2.isAgg && day1.isAgg);
        assertEquals(400, day2.distance, 0);
        // Day 1 sums 1000 + 2500 = 3500.
        assertEquals(3500, day1.distance, 0);
        assertEquals(nextDay.timestampOnStart, ((PokeSession) adapter.getItem(1)).timestampOnStart);
        assertEquals(late.timestampOnStart, ((PokeSession) adapter.getItem(3)).timestampOnStart);
        assertEquals(early.timestampOnStart, ((PokeSession) adapter.getItem(4)).timestampOnStart);

        // A day row opens nothing.
        list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof HistoryFragment);
    }

    @Test
    public void emptyStateUntilARefreshFindsASession() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SwipeRefreshLayout results = activity.findViewById(R.id.srl_history_results);
        SwipeRefreshLayout noResults = activity.findViewById(R.id.srl_history_no_results);
        // With no sessions, only the no-results layout is visible.
        assertEquals(View.VISIBLE, noResults.getVisibility());
        assertEquals(View.GONE, results.getVisibility());

        session(1, 9, 1000, 0);
        // The private mListener field gives the fragment's refresh listener, which is called
        // directly as a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is switched on first, so the check below shows that the refresh turned it
        // off.
        noResults.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(noResults)).onRefresh();

        assertEquals(View.GONE, noResults.getVisibility());
        assertEquals(View.VISIBLE, results.getVisibility());
        assertFalse(noResults.isRefreshing());
        // One session gives one day row plus one session row.
        assertEquals(2, list(activity).getAdapter().getCount());
    }

    private static int iconOf(ListView list, int position) {
        ImageView icon = list.getAdapter().getView(position, null, list).findViewById(R.id.imageViewWalgreensUploaded);
        // Returns 0 when no drawable is set, otherwise the resource id the drawable was created
        // from.
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void uploadIconsShowOnlyWhenLoggedIn() {
        session(1, 9, 1000, 0);
        session(1, 14, 1000, 1);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Without an access token no icon is shown, even for a session row.
        assertEquals(0, iconOf(list(activity), 1));

        AppSettings settings = new AppSettings(activity);
        settings.setAccessToken("token");
        // A token that expires a minute from now counts as logged in; the new activity reads it on
        // start.
        settings.setAccessTokenExpirationDate(System.currentTimeMillis() + 60000);
        activity = Robolectric.setupActivity(MainActivity.class);
        // Position 1 is the 14:00 session with flag 1 (uploaded), and position 2 is the 9:00
        // session with flag 0 (not uploaded).
        assertEquals(R.drawable.ic_walgreens_uploaded, iconOf(list(activity), 1));
        assertEquals(R.drawable.ic_walgreens_not_uploaded, iconOf(list(activity), 2));
    }

    @Test
    public void longPressAsksThenDeletesTheSessionAndItsWaypoints() {
        PokeSession kept = session(1, 9, 1000, 0);
        PokeSession deleted = session(1, 14, 1000, 0);
        PokeSessionWaypoint waypoint = new PokeSessionWaypoint();
        waypoint.pokeSessionTimestampOnStart = deleted.timestampOnStart;
        db.addPokeSessionWaypoint(waypoint);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        ListView list = list(activity);
        // Position 1 is the newest session, the 14:00 one carrying the waypoint; the listener must
        // consume the long press.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, db.getAllPokeSessions().size());
        assertEquals(kept.timestampOnStart, db.getLastPokeSession().timestampOnStart);
        assertEquals(0, db.getWaypointsForSession(deleted.timestampOnStart).size());
        // The list reloads to one day row plus the kept session.
        assertEquals(2, list.getAdapter().getCount());
    }

    private static boolean hasColor(Bitmap bitmap, int color) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Only an exact ARGB match counts, so an antialiased edge alone would not pass.
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Bitmap render(View view) {
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private MainActivity openDetails(PokeSession session, int waypoints) {
        for (int i = 0; i < waypoints; i++) {
            PokeSessionWaypoint waypoint = new PokeSessionWaypoint();
            waypoint.pokeSessionTimestampOnStart = session.timestampOnStart;
            // Latitude climbs 0.001 per point while longitude alternates, so the points are all
            // distinct and form a zigzag route.
            waypoint.latitude = 52.5 + i * 0.001;
            waypoint.longitude = 13.4 + (i % 2) * 0.001;
            db.addPokeSessionWaypoint(waypoint);
        }
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Position 1 is the only session row, under the day row at 0.
        list(activity).performItemClick(list(activity).getChildAt(1), 1, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    @Test
    public void detailsShowTheRowsAndTheRouteAndBackReturnsToTheList() {
        MainActivity activity = openDetails(session(1, 9, 1500, 0), 4);
        assertTrue(shown(activity) instanceof HistoryDetailsFragment);

        ListView rows = activity.findViewById(R.id.speedtest_results_listview);
        // Thirty minutes shows as "0h 30m 00s", 1500 as "1500 m", 2000 steps, 120 kcal, 2500000
        // bytes as "2.50 MB" and battery 3 as "3.000 %".
        String[][] expected = {{"Duration", "0h 30m 00s"}, {"Distance", "1500 m"}, {"Steps", "2000"},
                {"Calories", "120 kcal"}, {"Data", "2.50 MB"}, {"Battery", "3.000 %"}};
        for (int i = 0; i < expected.length; i++) {
            // Row 0 is the header; start and end come first.
            assertArrayEquals(expected[i], (String[]) rows.getAdapter().getItem(3 + i));
        }
        Bitmap map = render(activity.findViewById(R.id.pokesession_map));
        // With four waypoints all three colors appear on the drawn map.
        assertTrue(hasColor(map, Color.rgb(0x1E, 0x88, 0xE5)));
        assertTrue(hasColor(map, Color.rgb(0x2E, 0x7D, 0x32)));
        assertTrue(hasColor(map, Color.rgb(0xC6, 0x28, 0x28)));

        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Back pops the details screen and returns to the list.
        assertTrue(shown(activity) instanceof HistoryFragment);
    }

    @Test
    public void twoWaypointsDrawNoMarkers() {
        MainActivity activity = openDetails(session(1, 9, 1500, 0), 2);
        Bitmap map = render(activity.findViewById(R.id.pokesession_map));
        // With two waypoints neither of the first two colors appears.
        assertFalse(hasColor(map, Color.rgb(0x1E, 0x88, 0xE5)));
        assertFalse(hasColor(map, Color.rgb(0x2E, 0x7D, 0x32)));
    }

    @Test
    public void shareWritesOneCardImageAndOffersIt() throws Exception {
        MainActivity activity = openDetails(session(1, 9, 1500, 0), 4);
        File images = new File(activity.getCacheDir(), "images");
        images.mkdirs();
        // A stale file is placed in the images folder; afterwards only one file may remain, so
        // sharing clears old images before writing the card.
        new File(images, "old.png").createNewFile();

        shadowOf(activity).clickMenuItem(R.id.menuSharePokeSession);
        // The card is written asynchronously, so the test waits for the chooser to be started.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.alvonia.insight.pokefit.fileprovider", image.getAuthority());
        String[] files = images.list();
        assertEquals(1, files.length);
        // The shared URI comes from the app's file provider and maps the images cache folder to
        // the /images/ path.
        assertEquals("/images/" + files[0], image.getPath());
        Bitmap card = BitmapFactory.decodeByteArray(Files.readAllBytes(new File(images, files[0]).toPath()), 0, (int) new File(images, files[0]).length());
        assertNotNull(card);
        // The decoded card must be a valid image 830 pixels wide.
        assertEquals(830, card.getWidth());
        // The test ends only once the latest dialog is no longer showing.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
