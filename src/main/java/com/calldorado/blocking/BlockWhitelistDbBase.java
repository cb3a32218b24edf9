package com.calldorado.blocking;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.ads.AppLog;
import app.ads.BlockWhitelistDb;

/** Base of the block/whitelist handler: opens the block/whitelist database for writing. */
public class BlockWhitelistDbBase {
    /** The open database, or null when it could not be opened. */
    protected SQLiteDatabase database;

    public BlockWhitelistDbBase(Context context) {
        try {
            database = BlockWhitelistDb.getInstance(context).getWritableDatabase();
        } catch (SQLiteException e) {
            AppLog.error("BlockWhitelistDbBase", "Cannot open the block/whitelist database: " + e.getMessage());
        }
    }
}
