/*
 * Checks the history store against the Robolectric application: sessions keyed by their start
 * timestamp are inserted or replaced, summed per day, deleted together with their waypoints, and
 * filtered by their transmitted flag. Each test gets a new store from setUp, and the `session`
 * factory fixes every field except start, day, distance and flag, so totals are easy to predict.
 */
package com.alvonia.insight.pokefit.database;


import com.alvonia.insight.pokefit.data.PokeSession;
import com.alvonia.insight.pokefit.data.PokeSessionWaypoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HistoryDatabaseTest {

    private HistoryDatabase db;

    @Before
    public void setUp() {
        // Robolectric gives every test a fresh application, so rows written by one test are not
        // seen by the next.
        db = new HistoryDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * Every session lasts one minute (end = start + 60000, duration 60000) with 100 steps and 10
     * calories. The start timestamp is what the store matches on when it updates or deletes.
     */
    static PokeSession session(long start, int day, double distance, int transmitted) {
        PokeSession s = new PokeSession();
        s.timestampOnStart = start;
        s.timestampOnEnd = start + 60000;
        s.duration = 60000;
        s.year = 2026;
        s.month = 12;
        s.day = day;
        s.distance = distance;
        s.steps = 100;
        s.caloriesBurned = 10;
        s.transmittedToWalgreens = transmitted;
        return s;
    }

    @Test
    public void sessionIsSavedThenUpdatedByItsStartTimestamp() {
        PokeSession s = session(1000, 1, 500, 0);
        db.addOrUpdatePokeSession(s);
        s.distance = 750;
        s.steps = 900;
        // The second save uses the same start timestamp, so it must replace the row, not add one;
        // one row with the new distance and steps is expected.
        db.addOrUpdatePokeSession(s);

        ArrayList<PokeSession> all = db.getAllPokeSessions();
        assertEquals(1, all.size());
        assertEquals(750, all.get(0).distance, 0);
        assertEquals(900, all.get(0).steps);
        assertEquals(1000, db.getLastPokeSession().timestampOnStart);
    }

    @Test
    public void sessionsOfOneDayAreSummed() {
        db.addOrUpdatePokeSession(session(1000, 1, 1000, 0));
        db.addOrUpdatePokeSession(session(2000, 1, 2500, 0));
        db.addOrUpdatePokeSession(session(3000, 2, 400, 0));

        // Day 1 holds two sessions: distance 1000 + 2500 = 3500, steps 100 + 100 = 200, duration 2
        // × 60000 = 120000. The day-2 session is left out, and the result is a single row marked
        // isAgg.
        ArrayList<PokeSession> agg = db.getPokeSessionAggByDate(2026, 12, 1);
        assertEquals(1, agg.size());
        assertEquals(3500, agg.get(0).distance, 0);
        assertEquals(200, agg.get(0).steps);
        assertEquals(120000, agg.get(0).duration);
        assertEquals(true, agg.get(0).isAgg);
        // A day without sessions gives an empty list, not a row of zeros.
        assertEquals(0, db.getPokeSessionAggByDate(2026, 12, 3).size());
    }

    @Test
    public void deleteEntryRemovesTheSessionAndItsWaypoints() {
        db.addOrUpdatePokeSession(session(1000, 1, 100, 0));
        db.addOrUpdatePokeSession(session(2000, 1, 100, 0));
        // Two waypoints belong to start 1000 and one to start 2000, so deleting 1000 must remove
        // exactly two and keep the third.
        for (long start : new long[] {1000, 1000, 2000}) {
            PokeSessionWaypoint w = new PokeSessionWaypoint();
            w.pokeSessionTimestampOnStart = start;
            w.latitude = 52.5;
            w.longitude = 13.4;
            db.addPokeSessionWaypoint(w);
        }

        db.deleteEntry(1000);

        assertEquals(1, db.getAllPokeSessions().size());
        assertEquals(0, db.getWaypointsForSession(1000).size());
        assertEquals(1, db.getWaypointsForSession(2000).size());
    }

    @Test
    public void untransmittedSessionsAreThoseMarkedZeroOrTwo() {
        db.addOrUpdatePokeSession(session(1000, 1, 100, 0));
        db.addOrUpdatePokeSession(session(2000, 1, 100, 1));
        db.addOrUpdatePokeSession(session(3000, 1, 100, 2));

        // Flag 1 is excluded while 0 and 2 both count as untransmitted; the order of the two
        // results is not checked.
        ArrayList<PokeSession> open = db.getUntransmittedPokeSessions();
        assertEquals(2, open.size());
        for (PokeSession s : open) {
            assertEquals(true, s.timestampOnStart == 1000 || s.timestampOnStart == 3000);
        }
    }
}
