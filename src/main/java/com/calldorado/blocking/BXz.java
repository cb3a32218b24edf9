package com.calldorado.blocking;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.ads.AppLog;
import app.ads.BlockWhitelistDb;

/** Base of the block/whitelist handler: opens the block/whitelist database for writing. */
public class BXz {
    /** The open database, or null when it could not be opened. */
    protected SQLiteDatabase BTZ;

    public BXz(Context context) {
        try {
            BTZ = BlockWhitelistDb.getInstance(context).getWritableDatabase();
        } catch (SQLiteException e) {
            AppLog.error("BXz", "Cannot open the block/whitelist database: " + e.getMessage());
        }
    }
}
