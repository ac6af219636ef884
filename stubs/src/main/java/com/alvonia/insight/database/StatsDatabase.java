/*
 * Stand-in for the InsightCore SDK's legacy statistics database, which can't be had: one row of
 * main figures per speed test.
 */
package com.alvonia.insight.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvonia.insight.results.SpeedtestResult;

public class StatsDatabase extends SQLiteOpenHelper {

    public StatsDatabase(Context context) {
        super(context, "insight-stats.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE SPEEDTEST (TIMESTAMP TEXT, END_STATE TEXT, PING_AVG REAL, DOWNLOAD_AVG REAL, UPLOAD_AVG REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void saveSpeedtestResult(SpeedtestResult result) {
        ContentValues values = new ContentValues();
        values.put("TIMESTAMP", result.TestTimestamp);
        values.put("END_STATE", result.SpeedtestEndState.name());
        values.put("PING_AVG", result.LatencyTest.RttAvg);
        values.put("DOWNLOAD_AVG", result.DownloadTest.ThroughputRateAvg);
        values.put("UPLOAD_AVG", result.UploadTest.ThroughputRateAvg);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("SPEEDTEST", null, values);
        db.close();
    }
}
