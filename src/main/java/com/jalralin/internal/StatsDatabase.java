package com.jalralin.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Key figures of each speed test, for statistics over many runs. */
public class StatsDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "insight_stats.db";
    static final String TABLE = "speedtests";

    public StatsDatabase(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (timestamp INTEGER, connection TEXT, operator TEXT,"
                + " rtt_ms REAL, download_bps REAL, upload_bps REAL, success INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addResult(SpeedtestResult result) {
        ContentValues values = new ContentValues();
        values.put("timestamp", result.TimeInfoOnStart.TimestampMillis);
        values.put("connection", result.RadioInfoOnStart.ConnectionType.name());
        values.put("operator", result.RadioInfoOnStart.OperatorName);
        values.put("rtt_ms", result.LatencyTest.RttMed);
        values.put("download_bps", result.DownloadTest.AvgValue);
        values.put("upload_bps", result.UploadTest.AvgValue);
        values.put("success", result.LatencyTest.Success && result.DownloadTest.Success && result.UploadTest.Success ? 1 : 0);
        getWritableDatabase().insert(TABLE, null, values);
    }
}
