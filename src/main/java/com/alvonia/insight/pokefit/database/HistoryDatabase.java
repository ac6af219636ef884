package com.alvonia.insight.pokefit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Log;

import com.alvonia.insight.pokefit.data.PokeSession;
import com.alvonia.insight.pokefit.data.PokeSessionWaypoint;

import java.util.ArrayList;

/**
 * This class serves as the database for keeping a history of all previous PokeFit runs.
 * It holds two tables: One containing aggregated information about a whole run (or session) in which
 * the player was active, and one containing waypoint information about a run/session,
 * i.e. a list with geographic coordinates.
 */
public class HistoryDatabase extends SQLiteOpenHelper {

    // Debug
    private static final String TAG = HistoryDatabase.class.getSimpleName();

    // Database definitions
    private static final String DATABASE_NAME = "pokefit-history.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs; fresh
     * installs only run onCreate, so the CREATE statements must always describe the latest schema.
     */
    private static final int DATABASE_VERSION = 3;

    // Table and columns of the main history table
    public static final String TABLE_HISTORY = "SESSION_HISTORY";
    public static final String COLUMN_HISTORY_YEAR = "COLUMN_HISTORY_YEAR";
    public static final String COLUMN_HISTORY_MONTH = "COLUMN_HISTORY_MONTH";
    public static final String COLUMN_HISTORY_DAY = "COLUMN_HISTORY_DAY";
    public static final String COLUMN_HISTORY_TIMESTAMP_START = "COLUMN_HISTORY_TIMESTAMP_START"; // Identifies a run; used as key for updates, deletes and waypoints
    public static final String COLUMN_HISTORY_TIMESTAMP_END = "COLUMN_HISTORY_TIMESTAMP_END";
    public static final String COLUMN_HISTORY_CALORIES_BURNED = "COLUMN_HISTORY_CALORIES_BURNED";
    public static final String COLUMN_HISTORY_DISTANCE = "COLUMN_HISTORY_DISTANCE";
    public static final String COLUMN_HISTORY_DURATION = "COLUMN_HISTORY_DURATION";
    public static final String COLUMN_HISTORY_STEPS = "COLUMN_HISTORY_STEPS";
    public static final String COLUMN_HISTORY_BATTERY_DRAIN = "COLUMN_HISTORY_BATTERY_DRAIN";
    public static final String COLUMN_HISTORY_TRANSFERRED_DATA = "COLUMN_HISTORY_TRANSFERRED_DATA";
    /**
     * Read back in getUntransmittedPokeSessions, where the values 0 and 2 count as not yet
     * transmitted. Rows that existed before version 3 get 0 from the upgrade's DEFAULT 0.
     */
    public static final String COLUMN_HISTORY_TRANSMITTED_TO_WALGREENS = "COLUMN_HISTORY_TRANSMITTED_TO_WALGREENS";

    // Table and columns of the child table containing a list of waypoints for each run
    public static final String TABLE_WAYPOINT = "TABLE_WAYPOINT";
    public static final String COLUMN_WAYPOINT_SESSION_TIMESTAMP = "COLUMN_WAYPOINT_SESSION_TIMESTAMP"; // This corresponds to the unique timestamp in TABLE_HISTORY associated with this waypoint
    public static final String COLUMN_WAYPOINT_SESSION_DELTA = "COLUMN_WAYPOINT_SESSION_DELTA";
    public static final String COLUMN_WAYPOINT_SESSION_LATITUDE = "COLUMN_WAYPOINT_SESSION_LATITUDE";
    public static final String COLUMN_WAYPOINT_SESSION_LONGITUDE = "COLUMN_WAYPOINT_SESSION_LONGITUDE";

    // SQL statements for creating the tables
    private static final String CREATE_HISTORY = "CREATE TABLE " +
        TABLE_HISTORY + " ( " +
        COLUMN_HISTORY_YEAR + " INTEGER, " +
        COLUMN_HISTORY_MONTH + " INTEGER, " +
        COLUMN_HISTORY_DAY + " INTEGER, " +
        COLUMN_HISTORY_TIMESTAMP_START + " INTEGER, " +
        COLUMN_HISTORY_TIMESTAMP_END + " INTEGER, " +
        COLUMN_HISTORY_CALORIES_BURNED + " INTEGER, " +
        COLUMN_HISTORY_DISTANCE + " INTEGER, " +
        COLUMN_HISTORY_DURATION + " INTEGER, " +
        COLUMN_HISTORY_STEPS + " INTEGER, " +
        COLUMN_HISTORY_BATTERY_DRAIN + " REAL, " +
        COLUMN_HISTORY_TRANSFERRED_DATA + " INTEGER, " +
        COLUMN_HISTORY_TRANSMITTED_TO_WALGREENS + " INTEGER)";

    /**
     * The waypoint table has no key and no foreign key. A waypoint belongs to a run only through
     * the start timestamp, so deleting a run must delete its waypoints explicitly, as deleteEntry
     * does.
     */
    private static final String CREATE_WAYPOINT = "CREATE TABLE " +
        TABLE_WAYPOINT + " ( " +
        COLUMN_WAYPOINT_SESSION_TIMESTAMP + " INTEGER, " +
        COLUMN_WAYPOINT_SESSION_DELTA + " INTEGER, " +
        COLUMN_WAYPOINT_SESSION_LATITUDE + " REAL, " +
        COLUMN_WAYPOINT_SESSION_LONGITUDE + " REAL)";

    /**
     * Indexes the column that getWaypointsForSession filters on and that deleteEntry deletes by,
     * so these lookups need not scan every waypoint of every run.
     */
    private static final String CREATE_INDEX_WAYPOINT = "CREATE INDEX idx_waypoint ON " +
        TABLE_WAYPOINT + " (" + COLUMN_WAYPOINT_SESSION_TIMESTAMP + ")";

    public HistoryDatabase(Context context) {
        // A null factory makes the helper use the default cursor factory. The database file is
        // only opened on the first getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Order matters: the index statement refers to TABLE_WAYPOINT, so the waypoint table must
        // exist before CREATE_INDEX_WAYPOINT runs.
        db.execSQL(CREATE_HISTORY);
        db.execSQL(CREATE_WAYPOINT);
        db.execSQL(CREATE_INDEX_WAYPOINT);
    }

    /**
     * The steps are cumulative rather than exclusive. Each "oldVersion <= n" block runs for every
     * older database, so a version 1 database gets the index and then the new column, in that
     * order. When adding version 4, append a new "oldVersion <= 3" block and bump
     * DATABASE_VERSION.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Upgrade from version 1 to version 2
        if (oldVersion <= 1) {
            // Only databases created at version 1 lack this index. onCreate already builds it for
            // newer ones, and a second CREATE INDEX with the same name would fail.
            db.execSQL(CREATE_INDEX_WAYPOINT);
        }

        // Upgrade from version 2 to version 3
        if (oldVersion <= 2) {

            // Add transmitted-to-walgreens column
            db.execSQL("ALTER TABLE " + TABLE_HISTORY + " ADD COLUMN " + COLUMN_HISTORY_TRANSMITTED_TO_WALGREENS + " INTEGER DEFAULT 0");

        }

    }

    /**
     * Returns a PokeSession object containing the information about the latest PokeFit run in the local database
     */
    public synchronized PokeSession getLastPokeSession() {
        // Stays null when the history table is empty, so callers get null both for "no runs yet"
        // and for a failed query.
        PokeSession session = null;
        try {

            // Open database and query the latest run
            SQLiteDatabase db = this.getReadableDatabase();
            // The highest start timestamp is the latest run, and LIMIT 1 means the loop below runs
            // at most once.
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_HISTORY + " ORDER BY " + COLUMN_HISTORY_TIMESTAMP_START + " DESC LIMIT 1", null);

            // Construct object from cursor data
            while (cursor.moveToNext()) {
                // Only the timestamp and metric columns are copied here; year, month and day keep
                // whatever PokeSession defaults to.
                session = new PokeSession();
                session.timestampOnStart = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_TIMESTAMP_START));
                session.timestampOnEnd = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_TIMESTAMP_END));
                session.batteryDrain = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_BATTERY_DRAIN));
                session.transferredData = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_TRANSFERRED_DATA));
                session.caloriesBurned = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_CALORIES_BURNED));
                session.distance = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_DISTANCE));
                session.duration = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_DURATION));
                session.steps = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_STEPS));
                session.transmittedToWalgreens = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_TRANSMITTED_TO_WALGREENS));
            }

            // Close cursor and database
            cursor.close();
            // Every public method closes the database when it finishes, and the helper reopens it
            // on the next call. The methods are synchronized, so one call's close cannot pull the
            // connection out from under another call on this instance.
            db.close();

        } catch(Exception e) {
            // Any exception, including a missing column from getColumnIndexOrThrow, is logged and
            // turned into a null return.
            Log.e(TAG, "getLastPokeSession: " + e.getMessage());
            return null;
        }

        // Return constructed object
        return session;
    }

    /**
     * Adds a waypoint from a running PokeFit session to the local database
     */
    public synchronized void addPokeSessionWaypoint(PokeSessionWaypoint w) {
        // Declared outside the try so the finally block can close it even when the insert path
        // throws.
        SQLiteDatabase db = null;
        try {

            // Open database and create content values for SQL command
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            // The start timestamp links the waypoint to its run. No check is made that a matching
            // history row exists, so waypoints can be stored before the run itself is first saved.
            values.put(COLUMN_WAYPOINT_SESSION_TIMESTAMP, w.pokeSessionTimestampOnStart);
            values.put(COLUMN_WAYPOINT_SESSION_DELTA, w.delta);
            values.put(COLUMN_WAYPOINT_SESSION_LATITUDE, w.latitude);
            values.put(COLUMN_WAYPOINT_SESSION_LONGITUDE, w.longitude);

            // Insert into database
            db.insert(HistoryDatabase.TABLE_WAYPOINT, null, values);

        } catch(SQLException e) {
            // SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing,
            // so this catch mainly sees errors from opening the database.
            Log.e(TAG, "addPokeSessionWaypoint: " + e.getMessage());
        } finally {
            if (db != null) {
                if (db.isOpen()) db.close();
            }
        }

    }

    /**
     * Returns an ArrayList of Poke Session waypoints from the waypoint list of a running session
     */
    public synchronized ArrayList<PokeSessionWaypoint> getWaypointsForSession(long pokeSessionTimestampOnStart) {
        // An empty list means the run has no stored waypoints; null (returned below) means the
        // query failed.
        ArrayList<PokeSessionWaypoint> result = new ArrayList<>();

        // elapsedRealtime is monotonic, so the measured duration is not affected if the wall clock
        // changes during the query.
        long timeBeforeQuery = SystemClock.elapsedRealtime();

        // Selection arguments are always bound as strings; CAST(? as INTEGER) turns the timestamp
        // back into a number so it compares against the INTEGER column, e.g. "12345" matches the
        // stored value 12345.
        try {

            // Open a database connection
            SQLiteDatabase db = this.getReadableDatabase();

            // Query the database
            Cursor cursor = db.rawQuery(
                    "SELECT * FROM " + HistoryDatabase.TABLE_WAYPOINT + " WHERE " + HistoryDatabase.COLUMN_WAYPOINT_SESSION_TIMESTAMP + " = CAST(? as INTEGER)",
                    new String[] {""+pokeSessionTimestampOnStart});

            // Create objects from query results and add them to results
            while (cursor.moveToNext()) {
                // The query has no ORDER BY, so the order of the returned waypoints is not fixed
                // by the SQL.
                PokeSessionWaypoint waypoint = new PokeSessionWaypoint();
                waypoint.pokeSessionTimestampOnStart = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_WAYPOINT_SESSION_TIMESTAMP));
                waypoint.delta = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_WAYPOINT_SESSION_DELTA));
                waypoint.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_WAYPOINT_SESSION_LATITUDE));
                waypoint.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_WAYPOINT_SESSION_LONGITUDE));
                result.add(waypoint);
            }

            // Close Cursor and database
            cursor.close();
            db.close();

        } catch(Exception e) {
            Log.e(TAG, "getWaypointsForSession: " + e.getMessage());
            return null;
        }

        // Only measured on success; the error path above returns before this point.
        long timeForQuery = SystemClock.elapsedRealtime() - timeBeforeQuery;

        Log.d(TAG, "getWaypointsForSession took " + timeForQuery + " ms");

        return result;

    }

    /**
     * Adds a PokeSession object to the main history table of the local database. It first checks whether
     * an entry for the session identified by its unique timestamp already exists in the local database.
     * If not, it adds the current PokeSession object as a new entry. If so, it updates the existing entry.
     */
    public synchronized void addOrUpdatePokeSession(PokeSession session) {
        // Declared outside the try so the finally block can close it.
        SQLiteDatabase db = null;
        try {

            // Open database and query whether an entry for this session already exists
            db = this.getWritableDatabase();
            // The timestamp is a long, so it is inlined as a plain number literal in the SQL text.
            Cursor cursor = db.rawQuery(
                    "SELECT COUNT(*) FROM " + HistoryDatabase.TABLE_HISTORY + " WHERE " + HistoryDatabase.COLUMN_HISTORY_TIMESTAMP_START + "=" + session.timestampOnStart,
                    null);
            // COUNT(*) always yields exactly one row. Any non-zero count means the run exists, and
            // the update then applies to every row carrying that start timestamp.
            boolean sessionNotExists = true;
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) != 0) sessionNotExists = false;
            }
            cursor.close();

            // If an entry already exists, update it. If not, add the session as new entry
            if (sessionNotExists) {
                // The check and the write run on the same connection inside this synchronized
                // method, so two calls through this instance cannot both decide to insert the same
                // run.
                addNewPokeSession(session, db);
            } else {
                updatePokeSession(session, db);
            }

            // Close database
            db.close();

        } catch (SQLException e) {
            Log.e(TAG, "addOrUpdatePokeSession: " + e.getMessage());
        } finally {
            if (db != null) {
                // The try block already closes the database on success; isOpen keeps this from
                // closing it a second time, and it still closes it when an exception skipped that
                // close.
                if (db.isOpen()) db.close();
            }
        }
    }

    /**
     * Updates an entry for a PokeSession object to the main history table of the local database
     */
    private void updatePokeSession(PokeSession session, SQLiteDatabase db) {

        // Create content values object for SQL command
        ContentValues values = new ContentValues();
        // Year, month, day and the start timestamp are left untouched, so a run keeps the date it
        // was first inserted with and remains findable by the same key.
        values.put(HistoryDatabase.COLUMN_HISTORY_TIMESTAMP_END, session.timestampOnEnd);
        values.put(HistoryDatabase.COLUMN_HISTORY_DURATION, session.duration);
        values.put(HistoryDatabase.COLUMN_HISTORY_BATTERY_DRAIN, session.batteryDrain);
        values.put(HistoryDatabase.COLUMN_HISTORY_TRANSFERRED_DATA, session.transferredData);
        values.put(HistoryDatabase.COLUMN_HISTORY_CALORIES_BURNED, session.caloriesBurned);
        values.put(HistoryDatabase.COLUMN_HISTORY_STEPS, session.steps);
        // Math.round stores distance as a whole number to match the INTEGER column; a fractional
        // value such as 1234.6 is stored as 1235.
        values.put(HistoryDatabase.COLUMN_HISTORY_DISTANCE, Math.round(session.distance));
        // The transmitted flag is overwritten with the in-memory value, so an update from a stale
        // PokeSession object can reset it.
        values.put(HistoryDatabase.COLUMN_HISTORY_TRANSMITTED_TO_WALGREENS, session.transmittedToWalgreens);

        // Update entry
        db.update(HistoryDatabase.TABLE_HISTORY, values,
                HistoryDatabase.COLUMN_HISTORY_TIMESTAMP_START + " = CAST(? as INTEGER)",
                new String[] {String.valueOf(session.timestampOnStart)});
    }

    /**
     * Adds the current PokeSession object as a new entry to the main history table of the local database
     */
    private void addNewPokeSession(PokeSession session, SQLiteDatabase db) {

        // Create content values object for SQL command
        ContentValues values = new ContentValues();
        // Unlike the update, the insert writes the date parts, which the by-date queries filter
        // and group on.
        values.put(HistoryDatabase.COLUMN_HISTORY_YEAR, session.year);
        values.put(HistoryDatabase.COLUMN_HISTORY_MONTH, session.month);
        values.put(HistoryDatabase.COLUMN_HISTORY_DAY, session.day);
        values.put(HistoryDatabase.COLUMN_HISTORY_TIMESTAMP_START, session.timestampOnStart);
        values.put(HistoryDatabase.COLUMN_HISTORY_TIMESTAMP_END, session.timestampOnEnd);
        values.put(HistoryDatabase.COLUMN_HISTORY_DURATION, session.duration);
        values.put(HistoryDatabase.COLUMN_HISTORY_BATTERY_DRAIN, session.batteryDrain);
        values.put(HistoryDatabase.COLUMN_HISTORY_TRANSFERRED_DATA, session.transferredData);
        values.put(HistoryDatabase.COLUMN_HISTORY_CALORIES_BURNED, session.caloriesBurned);
        values.put(HistoryDatabase.COLUMN_HISTORY_STEPS, session.steps);
        values.put(HistoryDatabase.COLUMN_HISTORY_DISTANCE, Math.round(session.distance));
        values.put(HistoryDatabase.COLUMN_HISTORY_TRANSMITTED_TO_WALGREENS, session.transmittedToWalgreens);

        // Execute SQL command
        db.insert(HistoryDatabase.TABLE_HISTORY, null, values);
    }

    /**
     * Returns an ArrayList of all PokeSession object in the local database
     */
    public synchronized ArrayList<PokeSession> getAllPokeSessions() {
        // Newest run first. The list is empty when there are no runs and null on error.
        ArrayList<PokeSession> result = new ArrayList<>();
        try {

            // Open database and query all runs, newest first
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + HistoryDatabase.TABLE_HISTORY + " ORDER BY " + HistoryDatabase.COLUMN_HISTORY_TIMESTAMP_START + " DESC",
                    null);

            // Create PokeSession objects from results and add them to result
            while (cursor.moveToNext()) {
                PokeSession session = new PokeSession();
                session.year = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_YEAR));
                session.month = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_MONTH));
                session.day = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_DAY));
                session.timestampOnStart = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_TIMESTAMP_START));
                session.timestampOnEnd = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_TIMESTAMP_END));
                session.batteryDrain = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_BATTERY_DRAIN));
                session.transferredData = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_TRANSFERRED_DATA));
                session.caloriesBurned = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_CALORIES_BURNED));
                session.distance = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_DISTANCE));
                session.duration = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_DURATION));
                session.steps = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_STEPS));
                session.transmittedToWalgreens = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_TRANSMITTED_TO_WALGREENS));
                result.add(session);
            }

            // Close Cursor and database
            cursor.close();
            db.close();

        } catch(Exception e) {
            Log.e(TAG, "getAllPokeSessions: " + e.getMessage());
            return null;
        }

        // Return result
        return result;
    }

    /**
     * Returns a list of PokeFit runs performed on a particular date aggregated into one single PokeSession object.
     */
    public synchronized ArrayList<PokeSession> getPokeSessionAggByDate(int year, int month, int day) {
        // The WHERE pins a single date and the GROUP BY uses the same three columns, so at most
        // one aggregated row comes back. A date with no runs yields no row at all, because GROUP
        // BY over zero rows returns nothing, unlike a bare SUM, which would return one row of
        // NULLs.
        ArrayList<PokeSession> result = new ArrayList<>();
        try {

            // Open database
            SQLiteDatabase db = this.getReadableDatabase();

            // Execute SQL command to query according entry from database
            Cursor cursor = db.query(HistoryDatabase.TABLE_HISTORY,
                    new String[] {
                        HistoryDatabase.COLUMN_HISTORY_YEAR,
                        HistoryDatabase.COLUMN_HISTORY_MONTH,
                        HistoryDatabase.COLUMN_HISTORY_DAY,
                        "SUM( " + HistoryDatabase.COLUMN_HISTORY_BATTERY_DRAIN + " ) AS " + HistoryDatabase.COLUMN_HISTORY_BATTERY_DRAIN,
                        "SUM( " + HistoryDatabase.COLUMN_HISTORY_TRANSFERRED_DATA + " ) AS " + HistoryDatabase.COLUMN_HISTORY_TRANSFERRED_DATA,
                        "SUM( " + HistoryDatabase.COLUMN_HISTORY_CALORIES_BURNED + " ) AS " + HistoryDatabase.COLUMN_HISTORY_CALORIES_BURNED,
                        "SUM( " + HistoryDatabase.COLUMN_HISTORY_DISTANCE + " ) AS " + HistoryDatabase.COLUMN_HISTORY_DISTANCE,
                        "SUM( " + HistoryDatabase.COLUMN_HISTORY_DURATION + " ) AS " + HistoryDatabase.COLUMN_HISTORY_DURATION,
                        "SUM( " + HistoryDatabase.COLUMN_HISTORY_STEPS + " ) AS " + HistoryDatabase.COLUMN_HISTORY_STEPS
                    },
                    HistoryDatabase.COLUMN_HISTORY_YEAR + " = CAST(? as INTEGER) AND " +
                    HistoryDatabase.COLUMN_HISTORY_MONTH + " = CAST(? as INTEGER) AND " +
                    HistoryDatabase.COLUMN_HISTORY_DAY + " = CAST(? as INTEGER)",
                    new String[] {""+year, ""+month, ""+day},
                    HistoryDatabase.COLUMN_HISTORY_YEAR+","+HistoryDatabase.COLUMN_HISTORY_MONTH+","+HistoryDatabase.COLUMN_HISTORY_DAY,
                    null,
                    null);


            // Create PokeSession object from results
            while (cursor.moveToNext()) {

                // Each SUM is aliased to its original column name, so the same
                // getColumnIndexOrThrow lookups as in the other methods work. For example, runs
                // with distances 1000 and 2500 on one day give distance 3500.
                PokeSession session = new PokeSession();
                session.year = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_YEAR));
                session.month = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_MONTH));
                session.day = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_DAY));
                session.batteryDrain = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_BATTERY_DRAIN));
                session.transferredData = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_TRANSFERRED_DATA));
                session.caloriesBurned = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_CALORIES_BURNED));
                session.distance = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_DISTANCE));
                session.duration = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_DURATION));
                session.steps = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_STEPS));
                // Timestamps and the transmitted flag are not selected for the aggregate, so they
                // keep PokeSession defaults; isAgg marks the object as a per-day sum rather than a
                // single run.
                session.isAgg = true;
                result.add(session);

            }

            // Close Cursor and database
            cursor.close();
            db.close();

        } catch (Exception e) {
            Log.e(TAG, "getPokeSessionAggByDate: " + e.getMessage());
            return null;
        }

        // Return as PokeSession ArrayList even though the ArrayList will contain at most one element
        return result;
    }

    /**
     * Retrieves all PokeSession objects corresponding to a single date as ArrayList. It can contain several entries.
     */
    public synchronized ArrayList<PokeSession> getPokeSessionsByDate(int year, int month, int day) {
        // Returns every stored run for that date in the order SQLite yields them, with all columns
        // including the timestamps.
        ArrayList<PokeSession> result = new ArrayList<>();
        try {

            // Open database
            SQLiteDatabase db = this.getReadableDatabase();

            // Execute SQL command
            Cursor cursor = db.query(HistoryDatabase.TABLE_HISTORY,
                    null,
                    HistoryDatabase.COLUMN_HISTORY_YEAR + " = CAST(? as INTEGER) AND " +
                    HistoryDatabase.COLUMN_HISTORY_MONTH + " = CAST(? as INTEGER) AND " +
                    HistoryDatabase.COLUMN_HISTORY_DAY + " = CAST(? as INTEGER)",
                    new String[] {""+year, ""+month, ""+day},
                    null,
                    null,
                    null);

            // Create PokeSession objects from results and add them to result
            while (cursor.moveToNext()) {
                PokeSession session = new PokeSession();
                session.year = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_YEAR));
                session.month = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_MONTH));
                session.day = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_DAY));
                session.timestampOnStart = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_TIMESTAMP_START));
                session.timestampOnEnd = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_TIMESTAMP_END));
                session.batteryDrain = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_BATTERY_DRAIN));
                session.transferredData = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_TRANSFERRED_DATA));
                session.caloriesBurned = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_CALORIES_BURNED));
                session.distance = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_DISTANCE));
                session.duration = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_DURATION));
                session.steps = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_STEPS));
                session.transmittedToWalgreens = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_TRANSMITTED_TO_WALGREENS));
                result.add(session);
            }

            // Close Cursor and database
            cursor.close();
            db.close();

        } catch (Exception e) {
            Log.e(TAG, "getPokeSessionsByDate: " + e.getMessage());
            return null;
        }

        // Return result
        return result;
    }

    /**
     * Deletes a PokeSession entry and its associated waypoints entries from the local database
     */
    public synchronized void deleteEntry(long pokeSessionTimestampOnStart) {
        // There is no foreign key between the tables, so the run row and its waypoints are removed
        // by two separate deletes keyed on the same start timestamp. A timestamp with no stored
        // rows deletes nothing.
        try {

            // Open database and delete according entries
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(HistoryDatabase.TABLE_HISTORY, HistoryDatabase.COLUMN_HISTORY_TIMESTAMP_START + "= CAST(? as INTEGER)", new String[] {pokeSessionTimestampOnStart+""});
            db.delete(HistoryDatabase.TABLE_WAYPOINT, HistoryDatabase.COLUMN_WAYPOINT_SESSION_TIMESTAMP + "= CAST(? as INTEGER)", new String[] {pokeSessionTimestampOnStart+""});
            db.close();

        } catch(Exception e) {
            Log.e(TAG, "deleteEntry: " + e.getMessage());
        }
    }


    /**
     * Returns a list of all untransmitted pokesessions
     */

    public synchronized ArrayList<PokeSession> getUntransmittedPokeSessions() {

        // Rows whose transmitted flag is 0 or 2 are returned; rows with any other value are left
        // out. Rows upgraded from version 2 have 0 and are therefore included.
        ArrayList<PokeSession> result = new ArrayList<>();
        try {

            // Open database
            SQLiteDatabase db = this.getReadableDatabase();

            // Query for all non transmitted pokefit sessions
            Cursor cursor = db.query(
                    HistoryDatabase.TABLE_HISTORY,
                    null,
                    HistoryDatabase.COLUMN_HISTORY_TRANSMITTED_TO_WALGREENS + " = CAST(? as INTEGER)" +
                            " OR " + HistoryDatabase.COLUMN_HISTORY_TRANSMITTED_TO_WALGREENS + " = CAST(? as INTEGER)",
                    new String[] {"0", "2"},
                    null,
                    null,
                    null
            );

            // Create PokeSession objects from results and add them to result
            while (cursor.moveToNext()) {
                PokeSession session = new PokeSession();
                session.year = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_YEAR));
                session.month = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_MONTH));
                session.day = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_DAY));
                session.timestampOnStart = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_TIMESTAMP_START));
                session.timestampOnEnd = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_TIMESTAMP_END));
                session.batteryDrain = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_BATTERY_DRAIN));
                session.transferredData = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_TRANSFERRED_DATA));
                session.caloriesBurned = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_CALORIES_BURNED));
                session.distance = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_DISTANCE));
                session.duration = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_DURATION));
                session.steps = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_STEPS));
                session.transmittedToWalgreens = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HISTORY_TRANSMITTED_TO_WALGREENS));
                result.add(session);
            }

            // Close Cursor and database
            cursor.close();
            db.close();

        } catch(Exception e) {
            Log.e(TAG, "getUntransmittedPokeSessions: " + e.getMessage());
            return null;
        }

        // Return result
        return result;

    }

}
