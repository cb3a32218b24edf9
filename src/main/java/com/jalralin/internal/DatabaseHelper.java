package com.jalralin.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The library's result store: one table per DatabaseTable, each row a serialized result with the
 * trusted time it was stored at.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "insight.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DatabaseTable table : DatabaseTable.values()) {
            db.execSQL("CREATE TABLE " + table.name() + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, data BLOB)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(DatabaseTable table, Object row) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject((Serializable) row);
        } catch (IOException e) {
            throw new IllegalArgumentException("row not serializable", e);
        }
        ContentValues values = new ContentValues();
        values.put("timestamp", TimeServer.getCurrentTime());
        values.put("data", bytes.toByteArray());
        getWritableDatabase().insert(table.name(), null, values);
    }
}
