package com.calldorado.sdk.framework;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * General database management helpers: querying tables, clearing data and enforcing size limits.
 */
class DatabaseUtilities {
    private static final String TAG = "TUDBUtilityFunctions";
    /**
     * Limits are in bytes. The span between the minimum soft and hard limits is the smallest gap
     * kept between any soft limit and its hard limit, so the soft warning is reached before the
     * hard one.
     */
    private static final long minSoftLimit = QosDefaults.minLimitBytes;
    private static final long minHardLimit = QosDefaults.optimalLimitBytes;
    private static final long limitSpan = minHardLimit - minSoftLimit;
    private static final long maxHardLimit = BufferConstants.limitUnitBytes * 64L;
    /**
     * The highest soft limit keeps the same gap below the highest hard limit. For example, if the
     * span were 2 units, the maximum soft limit would be 64 - 2 = 62 units.
     */
    private static final long maxSoftLimit = maxHardLimit - limitSpan;
    private static long hardLimit;
    private static long softLimit;
    /**
     * Set once the soft-limit broadcast has gone out, so it is sent only once until
     * setSoftLimitWarned(false) is called. The hard-limit broadcast does not check this flag.
     */
    private static boolean softLimitWarned = false;

    static {
        // Start at the minimums so the limits are valid before setLimits is ever called.
        softLimit = minSoftLimit;
        hardLimit = minHardLimit;
    }

    /**
     * Method that clears all content in all tables in the database and closes it.
     *
     * @param db            the database to clear
     * @param resetTableIds whether sqlite_sequence is cleared as well
     */
    protected static void clearDatabase(SQLiteDatabase db, boolean resetTableIds) {
        // The database passed in is always closed on return, even on failure, so the caller must
        // not use that handle afterwards.
        Cursor c = null;
        try {
            if (resetTableIds) {
                DatabaseHelper.performOperation(null, "sqlite_sequence", TAG, null, DatabaseHelper.DbOperation.DELETE, null, null);
            }
            // Table names are collected and the cursor is closed before any delete runs, so no
            // cursor stays open over the tables being cleared.
            c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            List<String> tables = new ArrayList<String>();
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String name = c.getString(0);

                    // android_metadata is never cleared. sqlite_sequence is cleared only above
                    // when resetTableIds is set, so otherwise ids continue from their old values.
                    if (!name.equals("android_metadata") &&
                            !name.equals("sqlite_sequence")) {
                        tables.add(name);
                    }
                    c.moveToNext();
                }
            }
            closeCursor(c);
            if (tables.size() > 0) {
                for (String table : tables) {
                    DatabaseHelper.performOperation(null, table, TAG, null, DatabaseHelper.DbOperation.DELETE, null, null);
                }
            }
        } catch (Exception ex) {
            // Any failure stops the remaining deletes, so tables after the failing one keep their
            // rows.
            LogManager.log(LogLevel.ERROR.code, TAG, "Clear DB failed: " + ex.getMessage(), ex);
        } finally {
            // closeCursor skips a cursor that is already closed, so on the normal path this second
            // call does nothing.
            closeCursor(c);
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Method that checks whether the tables in the database contain data.
     * <p>
     * returns -2 IF the database has fewer than 3 tables
     * returns -1 IF DB has exception or no data tables were found
     * returns 0 IF at least one table has rows
     * returns 1 IF all tables are empty
     */
    protected static int checkTableCount(SQLiteDatabase db) {

        Cursor c = null;
        int ret = -1;

        try {
            c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            List<String> tables = new ArrayList<String>();
            // The three-table check counts android_metadata and sqlite_sequence too. A null cursor
            // also leads to -2.
            if (c != null && c.getCount() >= 3) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        String name = c.getString(0);

                        if (!name.equals("android_metadata") &&
                                !name.equals("sqlite_sequence")) {
                            tables.add(name);
                        }
                        c.moveToNext();
                    }
                }
                closeCursor(c);
                // Starts at 1 (all empty) and drops to 0 at the first table with rows. getRowCount
                // returns 0 on failure, so an unreadable table counts as empty.
                if (tables.size() > 0) {
                    ret = 1;
                    for (String table : tables) {
                        if (getRowCount(db, table) > 0) {
                            ret = 0;
                            break;
                        }
                    }
                }


            } else {
                LogManager.log(LogLevel.WARNING.code, TAG, "DB contains: less than 3 tables but should have 7 tables.", null);
                ret = -2;

            }


        } catch (Exception ex) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Is DB Empty query failed: " + ex.getMessage(), ex);
        } finally {
            closeCursor(c);
        }
        return ret;
    }

    /**
     * Get All Data From 1 Table
     *
     * @param db            pass a db
     * @param databaseTable pass a table name
     * @return a cursor over all rows ordered by _id, or null on failure
     */
    protected static Cursor queryAllRows(final SQLiteDatabase db, final String databaseTable) throws SQLException {
        // The table name is concatenated, not bound, so it must be a plain table name, and the
        // table needs an _id column. The caller owns the returned cursor and must close it.
        final String query = "SELECT " + databaseTable + ".* FROM " + databaseTable
                + " ORDER BY _id";
        Cursor c = null;
        try {
            c = db.rawQuery(query, null);
        } catch (SQLException sqlEx) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Get all data from table failed:1 " + sqlEx.getMessage(), sqlEx);

        } catch (Exception ex) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Get all data from table failed:2 " + ex.getMessage(), ex);

        }


        // Null when the query throws; both kinds of exception are logged, not rethrown.
        return c;
    }

    /**
     * Get Last Record ID On Table
     *
     * @param db            pass a db
     * @param databaseTable pass a table name
     * @return lastId
     */
    protected static int getLastId(final SQLiteDatabase db, final String databaseTable) {
        final String query = "SELECT MAX(_id) FROM " + databaseTable;
        Cursor c = null;
        // MAX without GROUP BY always yields one row, so -1 is returned only when the query itself
        // fails.
        int lastId = -1;
        try {
            c = db.rawQuery(query, null);
            if (c != null && c.moveToNext()) {
                lastId = c.getInt(0);
            }

        } catch (Exception ex) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Get Last Record from table failed: " + databaseTable + " msg:" + ex.getMessage(), ex);
        } finally {
            closeCursor(c);
        }
        return lastId;

    }

    /**
     * Get Row Count on Table
     *
     * @param db            pass a db
     * @param databaseTable pass a table name
     * @return lastCountId
     */
    protected static int getRowCount(final SQLiteDatabase db, final String databaseTable) {
        final String query = "SELECT COUNT(*) FROM " + databaseTable;
        Cursor c = null;
        // 0 is returned both for an empty table and when the query fails, and callers cannot tell
        // the two apart.
        int lastCountId = 0;
        try {
            c = db.rawQuery(query, null);
            if (c != null && c.moveToNext()) {
                lastCountId = c.getInt(0);
            }

        } catch (Exception ex) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Get Total count from table " + databaseTable + " failed: " + ex.getMessage(), ex);
        } finally {
            closeCursor(c);
        }
        return lastCountId;
    }


    /**
     * Gets the highest ID that exists in the table based on _id column
     *
     * @param db            pass a db
     * @param databaseTable pass a table name
     * @return maxId
     */
    protected static int getMaxId(
            final SQLiteDatabase db, final String databaseTable) {
        final String query = "SELECT MAX(_id) FROM " + databaseTable;

        Cursor c = null;
        int maxId = -1;
        try {
            c = db.rawQuery(query, null);
            // A null cursor throws here and is caught, leaving -1.
            if (c.moveToFirst()) {
                maxId = c.getInt(0);
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, TAG, "Get Total count based on ID from table " + databaseTable + " failed: ", e);

        } finally {
            closeCursor(c);
        }

        return maxId;
    }


    /**
     * Get Range Based On ID of a Table
     *
     * @param db            pass a db
     * @param databaseTable pass a table name
     * @param RangeFrom     starting index
     * @param RangeTo       ending index
     * @return a cursor over the rows in the range, or null on failure
     */
    protected static Cursor queryRangeById(final SQLiteDatabase db,
                                           final String databaseTable, int RangeFrom, int RangeTo) {
        // BETWEEN includes both ends. If RangeFrom is above RangeTo the result is an empty cursor,
        // not an error. The caller must close the cursor.
        final String query = "SELECT " + databaseTable + ".* FROM " + databaseTable + " WHERE _id BETWEEN "
                + RangeFrom + " AND " + RangeTo + "  ORDER BY _id";
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLException e) {
            LogManager.log(LogLevel.ERROR.code, TAG, "Get cursor for table " + databaseTable + " failed: " + e.getMessage(), e);
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, TAG, "Get cursor for table " + databaseTable + " failed: " + e.getMessage(), e);
        }

        return cursor;
    }

    /**
     * Get database File Size.
     *
     * @param context      an app context
     * @param databaseName name of the database
     * @return the database file size in bytes
     */
    static long getDatabaseSize(Context context, String databaseName) {
        File filePath = context.getDatabasePath(databaseName);
        // File.length is 0 when the file does not exist. Only the main database file is measured;
        // journal or WAL files beside it are not counted.
        long dbFileSize = filePath.length();

        return dbFileSize;
    }

    /**
     * Returns true only when the database file plus the zip file reach the hard limit. The hard
     * branch runs on every call at or over the limit, setting the pending export and broadcasting
     * each time.
     */
    protected static boolean enforceLimits(Context cont, String databaseName) {
        boolean ret = false;
        long zip = UtilityFunctions.getZipFileSize(cont);
        long db = DatabaseUtilities.getDatabaseSize(cont, databaseName);
        long total = db + zip;
        // The hard limit is checked first, so a total over both limits sends only the hard
        // broadcast and leaves the soft flag unset.
        if (total >= getHardLimit()) {
            ret = true;
            PreferenceStore2.setPendingExport(FrameworkState.getAppContext(), true);
            broadcastLimit(cont, true);
        } else if (total >= getSoftLimit() && !isSoftLimitWarned()) {
            broadcastLimit(cont, false);
            setSoftLimitWarned(true);
        }


        return ret;
    }


    private static boolean isSoftLimitWarned() {
        return softLimitWarned;
    }

    protected static void setSoftLimitWarned(boolean warning) {
        softLimitWarned = warning;
    }


    private static void broadcastLimit(Context cont, boolean HardOrSoft) {
        Intent i = new Intent();
        i.setAction(BroadcastKeys.getLimitAction());
        // The extra is true for the hard limit and false for the soft limit.
        i.putExtra(BroadcastKeys.getLimitExtraKey(), HardOrSoft);
        BroadcastDispatcher.getInstance(cont).sendBroadcast(i);
    }

    protected static long getSoftLimit() {
        return softLimit;
    }

    protected static void setLimits(long soft, long hard) {
        // The hard limit must be set first, because the soft cap is derived from the current hard
        // limit. For example, with a hard limit of 10 units and a span of 2, a soft limit of 9 is
        // lowered to 8.
        setHardLimit(hard);
        setSoftLimit(soft);
    }

    private static void setSoftLimit(long byteLimit) {
        softLimit = byteLimit;
        // A soft limit below the minimum is raised to it. Because the hard limit is never below
        // minHardLimit, that minimum still sits a full span below it.
        if (softLimit < minSoftLimit) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Soft limit " + softLimit +
                    " less than minimum " + minSoftLimit, null);
            softLimit = minSoftLimit;
        } else {
            long softMax = Math.min(maxSoftLimit, hardLimit - limitSpan);
            if (softLimit > softMax) {
                LogManager.log(LogLevel.WARNING.code, TAG, "Soft limit " + softLimit +
                        " greater than maximum " + softMax, null);
                softLimit = softMax;
            }
        }
    }


    protected static long getHardLimit() {
        return hardLimit;
    }

    private static void setHardLimit(long byteLimit) {
        hardLimit = byteLimit;
        // Out-of-range values are clamped, not rejected; the warning shows the requested value.
        if (hardLimit < minHardLimit) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Hard limit " + hardLimit +
                    " less than minimum " + minHardLimit, null);
            hardLimit = minHardLimit;
        } else if (hardLimit > maxHardLimit) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Hard limit " + hardLimit +
                    " greater than maximum " + maxHardLimit, null);
            hardLimit = maxHardLimit;
        }
    }

    /**
     * Closes cursor if it is still open, logging any exception raised while closing.
     *
     * @param c the cursor to close, may be null
     */
    static void closeCursor(Cursor c) {
        if (c != null) {
            try {
                if (!c.isClosed()) {
                    c.close();
                }
            } catch (Exception ex) {
                LogManager.log(LogLevel.DEBUG.code, TAG, "Exception during cursor closure.", ex);
            }
        }
    }
}
