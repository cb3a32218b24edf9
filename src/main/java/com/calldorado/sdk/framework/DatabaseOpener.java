/*
 * Opens, checks and rebuilds the SQLite database whose helper and writable handle are kept in
 * FrameworkState. initDatabase() fills both FrameworkState fields and compares the schema version.
 * resetDatabase() builds on it: it drops the tables, or deletes the "TNData" file when that fails,
 * then re-initialises and recreates the tables. startRepair() wraps resetDatabase() and records a
 * failed reset in PreferenceStore2. The remaining helpers update connection end times, count rows,
 * read cursor values safely and create tables listed in DatabaseTable that sqlite_master does not
 * show.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

class DatabaseOpener
{
    private static final String TAG = "TNAT_DB_UtilityFunctions";

    /**
     * Returns false when opening throws or when the stored schema version differs from
     * DatabaseConfig.getDatabaseVersion(). errorODM only chooses whether the whole exception or
     * just its message is logged.
     */
    static boolean initDatabase(boolean errorODM)
    {
        boolean retVal = true;
        try {
            Logger.debug(TAG, "Initialize databases ");
            // Initialize DATA database handle
            if (FrameworkState.getDb() == null)
            {
                // The helper is created once and reused, while the writable handle is fetched
                // again and stored on every call.
                FrameworkState.setDb(DatabaseHelper.getInstance(FrameworkState.getAppContext()));
            }
            FrameworkState.setDatabase(FrameworkState.getDb().getWritableDatabase());
            final int dbVer = FrameworkState.getDatabase().getVersion();
            final int requiredDbVer = DatabaseConfig.getDatabaseVersion();
            // On a version mismatch the handle stays set in FrameworkState, but the caller gets
            // false.
            if (dbVer != requiredDbVer)
            {
                retVal = false;
            }
        }
        catch (Exception e)
        {
            if (errorODM)
            {
                Logger.error(TAG, "Error initializing database-1", e);
            }
            else
            {
                Logger.error(TAG, "Error initializing database-2", e.getMessage());
            }
            retVal = false;
        }

        return retVal;
    }

    /**
     * Returns -1 unless hasValidStats() passes; otherwise it returns
     * ConnectionTable.updateEndTime()'s result. ConnectionInsertTask ignores the returned value.
     */
    static int getSlotForTime(final long time)
    {
        int connId = -1;
        if (hasValidStats())
        {
            connId = ConnectionTable.updateEndTime(time);
        }
        return connId;
    }

    /**
     * True only when the bundle's "status" is true, "C4" is present and "C5" equals 0. For
     * example, C4=1000 and C5=0 gives true, a missing C5 reads as -1 and gives false, and C5=5
     * gives false.
     */
    static boolean hasValidStats()
    {
        final Bundle bundle = ConnectionTable.getLastConnectionTimes();
        final boolean retVal;
        if (!bundle.getBoolean("status"))
        {
            retVal = false;
        }
        else
        {
            final long c4Value = bundle.getLong("C4", -1L);
            final long c5Value = bundle.getLong("C5", -1L);
            retVal = ((c4Value != -1L) && (c5Value != -1L)) && (c5Value == 0L);
        }
        return retVal;
    }

    /**
     * Pure delegation: the result is whatever DeviceTable.updateUploadTime() returns for the
     * timestamp.
     */
    static boolean isWithinRetention(final long timeStamp)
    {
        return DeviceTable.updateUploadTime(timeStamp);
    }

    /**
     * A count of zero or below counts as empty.
     */
    static boolean isTableEmpty(final String table)
    {
        return DatabaseUtilities.getRowCount(FrameworkState.getDatabase(), table) <= 0;
    }

    /**
     * Returns true only when the database could be re-initialised afterwards and
     * Constants.createTables() was called on it. It returns false when the file deletion failed or
     * a null handle was seen.
     */
    static boolean resetDatabase()
    {
        Logger.debug(TAG, "DELETE AND RECREATE DB");
        boolean exceptionOccurred = false;
        boolean observerRemoval = true;

        // A schema-version mismatch also yields false here, so an outdated database goes straight
        // to file deletion instead of having its tables dropped.
        final boolean initialized = initDatabase(false);
        if (initialized)
        {
            try
            {
                SQLiteDatabase db = FrameworkState.getDatabase();

                if (db == null)
                {
                    // Returns early without deleting the file or recreating the tables.
                    return false;
                }

                dropAllTables(db);
            }
            catch (Exception e)
            {
                exceptionOccurred = true;
            }
        }

        // Delete the database file when it could not be opened or its tables could not be dropped
        if (!initialized || exceptionOccurred)
        {
            // If the file does not exist, observerRemoval stays true and re-creation proceeds.
            if (FrameworkState.getAppContext().getDatabasePath("TNData").exists())
            {
                observerRemoval = FrameworkState.getAppContext().deleteDatabase("TNData");
            }
            // Closing the helper and clearing both FrameworkState fields makes the next
            // initDatabase() build a fresh helper for the new file.
            DatabaseHelper.closeInstance();
            FrameworkState.setDb(null);
            FrameworkState.setDatabase(null);
        }

        if (observerRemoval)
        {
            // Tables are recreated only after this second initialisation succeeds; a failure here
            // turns the result into false.
            if (initDatabase(false))
            {
                SQLiteDatabase db = FrameworkState.getDatabase();

                if (db == null)
                {
                    return false;
                }
                else
                {
                    Constants.createTables(db);
                }
            }
            else
            {
                observerRemoval = false;
            }
        }
        return observerRemoval;
    }

    /**
     * The repair NatManager.startDbRepair starts: on a database error the database is deleted and
     * created again (resetDatabase). A reset that fails is stored as a database failure, so the
     * next setup resets again. The pending flag is cleared at the end, so a later error can start
     * another repair.
     */
    static void startRepair(Context context, DbErrorType code)
    {
        try
        {
            // NOT_DB_ERROR skips both the reset and the failure flag; in every case the finally
            // block clears the pending flag, even if the reset throws.
            if (code != DbErrorType.NOT_DB_ERROR && !resetDatabase())
            {
                PreferenceStore2.setDbFailure(context, true);
            }
        }
        finally
        {
            FrameworkState.setDbErrorPending(false);
        }
    }

    /**
     * IF EXISTS lets absent tables pass silently; an exception from execSQL propagates, and
     * resetDatabase() answers it by deleting the file.
     */
    protected static void dropAllTables(SQLiteDatabase database) {
        Logger.debug(TAG, "DROPPING TABLES.");
        database.execSQL("DROP TABLE IF EXISTS  "+ Constants.DEVICE_TABLE);
        database.execSQL("DROP TABLE IF EXISTS  "+Constants.CONNECTION_TABLE);
        database.execSQL("DROP TABLE IF EXISTS  "+Constants.QOS_TABLE);
        database.execSQL("DROP TABLE IF EXISTS  "+Constants.VIDEO_ABR_TABLE);
        database.execSQL("DROP TABLE IF EXISTS  "+Constants.WIFI_TABLE);
        database.execSQL("DROP TABLE IF EXISTS  "+Constants.VIDEO_TABLE);
        database.execSQL("DROP TABLE IF EXISTS  " + Constants.SCI_TABLE);
    }

    /**
     * Gives null both for an SQL NULL and for any exception, which is logged and not rethrown.
     */
    static String getStringSafe(Cursor cursor, int index)
    {
        String value = null;
        try
        {
            if (!cursor.isNull(index))
            {
                value = cursor.getString(index);
            }
        }
        catch (Exception e)
        {
            Logger.error(TAG, "Error retrieving String safe value of cursor", e);
        }
        return value;
    }

    /**
     * Returns false for a null database, for any exception, when sqlite_master lists no tables, or
     * when a creation fails. It returns true once every DatabaseTable entry has been checked and
     * any missing ones created.
     */
    static boolean createMissingTables(SQLiteDatabase database)
    {
        Logger.debug(TAG, "CREATE MISSING TABLES");
        if (database == null)
        {
            return false;
        }
        boolean result = false;
        Cursor cursor = null;
        try
        {
            // Get the table names from the database
            cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            List<String> tableNames = new ArrayList<>();
            if (cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    tableNames.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            // With an empty name list nothing is created and the result stays false.
            final DatabaseTable[] tables = DatabaseTable.values();
            // Compare the type table names and the database tables names and create the missing tables
            if (tableNames.size() > 0)
            {
                for (final DatabaseTable tableType : tables)
                {
                    final String tableName = tableType.getTableName();
                    boolean isPresent = false;
                    // compare the names
                    for (String name : tableNames)
                    {
                        if (tableName.equals(name))
                        {
                            isPresent = true;
                            break;
                        }
                    }
                    // check if the table is missed
                    if (!isPresent)
                    {
                        Logger.debug(TAG, "CREATE MISSING TABLE: " + tableName);
                        // The loop stops at the first failed creation, leaving result false and
                        // any later missing tables uncreated.
                        result = Constants.createTable(database, tableName, tableType.getQuery());
                        // exit if the table creation failed.
                        if (!result)
                        {
                            Logger.debug(TAG, "ERROR CREATING MISSING TABLE: " + tableName);
                            break;
                        }
                    }
                    // Set after each entry, present or newly created, so finishing the loop means
                    // success.
                    result = true;
                }
            }
        }
        catch (Exception e)
        {
            Logger.error(TAG, "ERROR CREATING MISSING TABLE: " + e.getMessage(), "");
            result = false;
        }
        finally
        {
            // The cursor is closed on every path, including the exception path.
            DatabaseUtilities.closeCursor(cursor);
        }
        return result;
    }
}
