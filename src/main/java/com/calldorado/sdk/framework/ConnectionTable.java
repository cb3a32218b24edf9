/*
 * Stores a snapshot of each observed connection in an SQLite table and answers questions about the
 * newest row, the one with the highest _id. toContentValues builds rows that start with end time
 * 0. updateEndTime and reopenLastConnection later write into that column of the newest row. The
 * readers query either the newest row or a row chosen by id. They return a sentinel, -1 values or
 * a bundle without a true "status" when the table is empty, the database is null, no row matches
 * or an exception occurs. isNewConnection uses the network type to pick a Wi-Fi or mobile
 * comparison of the incoming connection against the newest row.
 */
package com.calldorado.sdk.framework;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Stores one row per observed connection. The newest row (highest _id) is treated as the current
 * connection. COL_END_TIME holds that row's end timestamp, and 0 there means the connection is
 * still open.
 */
class ConnectionTable {
    static final int NO_VALUE = -1;

    /**
     * Column names are short codes, and getLastConnectionInfo and getLastConnectionTimes reuse the
     * same strings as Bundle keys, so renaming a constant changes both the schema and the bundle
     * keys.
     */
    static final String COL_NETWORK_TYPE = "C0";
    static final String COL_CONNECTION_TYPE = "C1";
    static final String COL_OPERATOR_NAME = "C3";
    static final String COL_START_TIME = "C4";
    static final String COL_END_TIME = "C5";
    static final String COL_CID = "C6";
    static final String COL_LAC = "C7";
    static final String COL_BSSID = "C8";
    static final String COL_SSID = "C9";

    /**
     * Timing columns, filled from getTimeToIp and getTimeToConnect when a row is built.
     */
    static final String COL_TIME_TO_IP = "T11";
    static final String COL_TIME_TO_CONNECT = "T12";

    /**
     * Each TC column below is filled by toContentValues from the matching ConnectionInfo getter,
     * except COL_TRACE_START_TTL, which comes from QosDefaults.
     */
    static final String COL_MCC = "TC15";

    static final String COL_MNC = "TC16";

    static final String COL_WIFI_FREQUENCY = "TC17";

    static final String COL_PCI = "TC18";

    static final String COL_RFCN = "TC19";

    static final String COL_WIFI_RSSI = "TC20";

    static final String COL_BSIC = "TC21";

    static final String COL_PSC = "TC22";

    static final String COL_BANDWIDTH = "TC23";

    static final String COL_CPID = "TC24";

    static final String COL_WIFI_LINK_SPEED = "TC25";

    static final String COL_SIM_OPERATOR = "TC26";

    static final String COL_NR_STATE = "TC27";

    static final String COL_NR_BEARER = "TC28";

    static final String COL_NR_FREQUENCY_RANGE = "TC29";

    static final String COL_ROAMING_STATE = "TC30";

    static final String COL_DATA_SIM_SLOT = "TC31";

    static final String COL_METEREDNESS = "TC32";

    static final String COL_VOICE_SIM_SLOT = "TC33";

    static final String COL_CARRIER_AGGREGATION = "TC34";

    static final String COL_DUPLEX_MODE = "TC35";

    static final String COL_CELL_BANDWIDTHS = "TC36";

    static final String COL_CELL_BANDS = "TC37";

    static final String COL_WIFI_CHANNEL_WIDTH = "TC38";

    static final String COL_TRACE_START_TTL = "TC39";

    static final String COL_WIFI_STANDARD = "TC40";

    static final String COL_WIFI_SECURITY = "TC41";

    static final String COL_WIFI_MAX_LINK_SPEED = "TC42";

    static final String COL_DATA_CONNECTION_STATE = "TC43";

    /**
     * Used as the logging tag and as the second table argument of performOperation; every rawQuery
     * and isTableEmpty check here uses CONNECTION_TABLE_NAME instead.
     */
    static final String TABLE_NAME = "CTable";
    static final String CONNECTION_TABLE_NAME = Constants.CONNECTION_TABLE;
    /**
     * Row order rests on this column: every "newest row" query sorts it descending with LIMIT 1.
     */
    private static final String ID_COLUMN = "_id";
    /**
     * Each lock is held by a single method, so it serializes that method only against itself;
     * updateEndTime, getLastConnectionId, getLastConnectionInfo and getLastConnectionTimes do not
     * exclude one another, and the other readers take no lock.
     */
    private static final Object LOCK_END_TIME = new Object();
    private static final Object LOCK_ID = new Object();
    private static final Object LOCK_INFO = new Object();
    private static final Object LOCK_TIMES = new Object();

    /**
     * Builds a row for insert. Every new row starts open, with end time 0. The network is stored
     * as its rep number, which isNewConnection decodes with NetworkType.fromRepNumber.
     */
    static ContentValues toContentValues(final ConnectionInfo connResult) {

        final ContentValues contentValues = new ContentValues();

        // The network type goes in as its integer rep number; getLastConnectionInfo later reads it
        // back as a string and isNewWifiConnection parses it with Integer.parseInt.
        contentValues.put(COL_NETWORK_TYPE, connResult.getNetworkType().getRepNumber());
        contentValues.put(COL_CONNECTION_TYPE, connResult.getConnTechnology());
        contentValues.put(COL_OPERATOR_NAME, connResult.getNetworkOperator());
        contentValues.put(COL_START_TIME, connResult.getStartTime());

        // 0 = unfinished
        contentValues.put(COL_END_TIME, 0);

        contentValues.put(COL_CID, connResult.getCid());
        contentValues.put(COL_LAC, connResult.getLac());
        contentValues.put(COL_BSSID, connResult.getBssid());
        contentValues.put(COL_SSID, connResult.getSsid());
        contentValues.put(COL_TIME_TO_IP, connResult.getTimeToIp());
        contentValues.put(COL_TIME_TO_CONNECT, connResult.getTimeToConnect());

        contentValues.put(COL_MCC, connResult.getMcc());
        contentValues.put(COL_MNC, connResult.getMnc());
        contentValues.put(COL_WIFI_FREQUENCY, connResult.getWifiFrequency());
        contentValues.put(COL_PCI, connResult.getPci());
        contentValues.put(COL_RFCN, connResult.getRfcn());
        contentValues.put(COL_WIFI_RSSI, connResult.getWifiRssi());
        contentValues.put(COL_BSIC, connResult.getBsic());
        contentValues.put(COL_PSC, connResult.getPsc());
        contentValues.put(COL_BANDWIDTH, connResult.getBandwidth());
        contentValues.put(COL_CPID, connResult.getCpid());
        contentValues.put(COL_WIFI_LINK_SPEED, connResult.getWifiLinkSpeed());
        contentValues.put(COL_SIM_OPERATOR, connResult.getSimOperator());
        contentValues.put(COL_NR_STATE, connResult.getNrState());
        contentValues.put(COL_NR_BEARER, connResult.getNrBearer());
        contentValues.put(COL_NR_FREQUENCY_RANGE, connResult.getNrFrequencyRange());
        contentValues.put(COL_ROAMING_STATE, connResult.getRoamingState());
        contentValues.put(COL_DATA_SIM_SLOT, connResult.getDataSimSlot());
        contentValues.put(COL_METEREDNESS, connResult.getMeteredness());
        contentValues.put(COL_VOICE_SIM_SLOT, connResult.getVoiceSimSlot());
        contentValues.put(COL_CARRIER_AGGREGATION, connResult.getCarrierAggregation());
        contentValues.put(COL_DUPLEX_MODE, connResult.getDuplexMode());
        contentValues.put(COL_CELL_BANDWIDTHS, connResult.getCellBandwidths());
        contentValues.put(COL_CELL_BANDS, connResult.getCellBands());
        contentValues.put(COL_WIFI_CHANNEL_WIDTH, connResult.getWifiChannelWidth());
        // Unlike the other columns this value does not come from connResult, so each row records
        // the QosDefaults trace start TTL in force when the row was built.
        contentValues.put(COL_TRACE_START_TTL, QosDefaults.getTraceStartTtl());
        contentValues.put(COL_WIFI_STANDARD, connResult.getWifiStandard());
        contentValues.put(COL_WIFI_SECURITY, connResult.getWifiSecurity());
        contentValues.put(COL_WIFI_MAX_LINK_SPEED, connResult.getWifiMaxLinkSpeed());
        contentValues.put(COL_DATA_CONNECTION_STATE, connResult.getDataConnectionState());

        return contentValues;
    }

    /**
     * Updates the end timestamp of the newest connection.
     *
     * @param timestamp end connection timestamp
     * @return id of row updated
     */
    static int updateEndTime(final long timestamp) {

        // The end timestamp is written into COL_END_TIME of the newest row. That column is what
        // isLastConnectionOpen, getLastConnectionTimes and the isNew* checks read as the end time.
        synchronized (LOCK_END_TIME) {

            // Both the emptiness check and the update target the CONNECTION_TABLE_NAME table.
            final String tableName = CONNECTION_TABLE_NAME;

            // An empty table returns the min sentinel, the same value a missing database or an
            // exception yields, so callers cannot tell these cases apart from the return value.
            if (DatabaseOpener.isTableEmpty(tableName)) {
                return QosDefaults.getMinSentinel();
            }

            try {

                SQLiteDatabase db = FrameworkState.getDatabase();
                if (db == null) {
                    return QosDefaults.getMinSentinel();
                }

                // The newest id is looked up inside the lock, so two concurrent end-time writes
                // both target whichever row is newest at that moment.
                final int id = DatabaseUtilities.getLastId(db, tableName);

                // An id of 0 is handed back as is and nothing is written, so the caller sees 0
                // rather than the sentinel.
                if (id == 0) {
                    return id;
                }
                ContentValues cv = new ContentValues();
                cv.put(COL_END_TIME, timestamp);
                // The WHERE clause limits the update to the single row whose _id equals the id
                // just read, for example "_id='42'", and only COL_END_TIME changes.
                DatabaseHelper.performOperation(
                                        cv, tableName, TABLE_NAME, ID_COLUMN + "=" + "'" + id + "'",
                                        DatabaseHelper.DbOperation.UPDATE, null, null);

                return id;
            } catch (Exception e) {
                // Any failure in the lookup or update is logged and reported as the min sentinel.
                Logger.error(TABLE_NAME, "Error Executing Update End Connect Timestamp", e);
                return QosDefaults.getMinSentinel();
            }
        }
    }

    /**
     * Resets the end timestamp of the newest connection to 0.
     */
    static int reopenLastConnection() {
        // Writing 0 puts the newest row back in the open state that the isNew* checks test for.
        return updateEndTime(0);
    }

    /**
     * Checks to see if the top connection has 0 end time
     *
     * @return boolean true if top has end-time = 0.
     */
    static boolean isLastConnectionOpen() {

        // The result starts at the min sentinel and stays there unless a stored end time is
        // parsed.
        long result = QosDefaults.getMinSentinel();

        final String tableName = CONNECTION_TABLE_NAME;

        if (DatabaseOpener.isTableEmpty(tableName)) {
            // On an empty table the answer is "sentinel == 0", so it is true only if
            // QosDefaults.getMinSentinel returns 0.
            return result == 0;
        }

        Cursor c = null;

        try {
            SQLiteDatabase db = FrameworkState.getDatabase();
            if (db == null) {
                // A null database answers false, whereas the empty-table path depends on the
                // sentinel value.
                return false;
            }
            c = db.rawQuery("Select " + COL_END_TIME + " FROM " + tableName + " ORDER BY " + ID_COLUMN + " DESC LIMIT 1",
                    new String[]{});

            if (!c.moveToFirst()) {
                return false;
            }

            // The end time is read as text and parsed; a null value leaves the sentinel, so the
            // method then reports open only if the sentinel is 0.
            final String val = c.getString(0);
            if (val != null) {
                result = Long.parseLong(val);
            }
        } catch (Exception e) {
            Logger.error(TABLE_NAME, "Error retrieving the start of Connection timestamp", e);
            // A parse failure or query error also falls back to the sentinel before the final
            // comparison.
            result = QosDefaults.getMinSentinel();
        } finally {
            DatabaseUtilities.closeCursor(c);
        }
        // Example: a newest row with end time 0 gives true; one with end time 1700 gives false.
        return result == 0;

    }

    /**
     * Returns the start time of the newest row, or the min sentinel when the table is empty, the
     * database is null, no row is read, the value is null or an exception occurs.
     */
    static long getLastStartTime() {

        long result = QosDefaults.getMinSentinel();

        final String tableName = CONNECTION_TABLE_NAME;

        if (DatabaseOpener.isTableEmpty(tableName)) {
            return result;
        }

        Cursor c = null;

        try {
            SQLiteDatabase db = FrameworkState.getDatabase();
            if (db == null) {
                return result;
            }
            c = db.rawQuery("Select " + COL_START_TIME + " FROM " + tableName + " ORDER BY " + ID_COLUMN + " DESC LIMIT 1",
                    new String[]{});

            if (!c.moveToFirst()) {
                return result;
            }

            final String val = c.getString(0);
            if (val != null) {
                result = Long.parseLong(val);
            }
        } catch (Exception e) {
            Logger.error(TABLE_NAME, "Error retrieving the start of Connection timestamp", e);
            result = QosDefaults.getMinSentinel();
        } finally {
            DatabaseUtilities.closeCursor(c);
        }
        return result;
    }

    /**
     * Returns last long column from Connection table
     *
     * @param connID ID of connection to query for.
     * @param column must be long column from the table.
     *
     * @return long value of column
     */
    static long getLastLongColumn(int connID, String column) {

        // Same fallbacks as getLastStartTime, but the row is chosen by id rather than by recency.
        long result = QosDefaults.getMinSentinel();

        final String tableName = CONNECTION_TABLE_NAME;

        if (DatabaseOpener.isTableEmpty(tableName)) {
            return result;
        }

        Cursor c = null;

        try {
            SQLiteDatabase db = FrameworkState.getDatabase();
            if (db == null) {
                return result;
            }
            // The column name is pasted into the SQL text, so it must be one of the COL_ constants
            // holding an integer; example: connID 7 with COL_START_TIME queries "Select C4 FROM
            // <table> WHERE _id=7 LIMIT 1". An id with no row returns the sentinel.
            c = db.rawQuery("Select " + column + " FROM " + tableName + " WHERE " + ID_COLUMN +
                            "=" + connID + " LIMIT 1",
                    new String[]{});

            if (!c.moveToFirst()) {
                return result;
            }

            final String val = c.getString(0);
            if (val != null) {
                // A value that is not a whole number throws here and ends as the sentinel via the
                // catch block.
                result = Long.parseLong(val);
            }
        } catch (Exception e) {
            Logger.error(TABLE_NAME, "Error retrieving the start of Connection timestamp", e);
            result = QosDefaults.getMinSentinel();
        } finally {
            DatabaseUtilities.closeCursor(c);
        }
        return result;
    }

    /**
     * Checks to get ID of newest connection. Does NOT mean that is an open connection.
     * May or may not have 0 time end-time
     *
     * @return integer ID of top
     */
    static int getLastConnectionId() {

        // Held so concurrent callers do not interleave their emptiness checks and id lookups.
        synchronized (LOCK_ID) {
            // This method reports failure as -1, not as the min sentinel that the other readers
            // use.
            int result = -1;

            final String tableName = CONNECTION_TABLE_NAME;

            if (DatabaseOpener.isTableEmpty(tableName)) {
                return result;
            }

            try {
                SQLiteDatabase db = FrameworkState.getDatabase();
                // The newest id says nothing about whether that row is still open; use
                // isLastConnectionOpen for that.
                result = DatabaseUtilities.getLastId(db, tableName);
            } catch (Exception e) {
                Logger.error(TABLE_NAME, "Error retrieving a Connection ID", e);
                result = -1;
            }

            return result;
        }
    }

    /**
     * Suppresses the Android lint warning that getColumnIndex may return -1 before the value is
     * passed to getInt.
     */
    @SuppressLint("Range")
    static int[] getLastConnectionTypes(int connectionID) {

        // Index 0 holds the stored network rep number and index 1 the connection technology; each
        // stays -1 when the row is missing or unreadable.
        final int[] types = new int[]{-1, -1};

        Cursor c = null;

        try {
            final SQLiteDatabase db = FrameworkState.getDatabase();
            if (db == null) {
                return types;
            }
            // There is no emptiness check in this method; an empty table or unknown id simply
            // yields no row and the {-1, -1} default.
            c = db.rawQuery("Select " + COL_NETWORK_TYPE + ", " + COL_CONNECTION_TYPE + " FROM " + CONNECTION_TABLE_NAME +
                            " WHERE " + ID_COLUMN + "=" + connectionID + " ORDER BY " + ID_COLUMN + " DESC LIMIT 1",
                    new String[]{});

            if (c == null || !c.moveToFirst()) {
                return types;
            }

            types[0] = c.getInt(c.getColumnIndex(COL_NETWORK_TYPE));
            types[1] = c.getInt(c.getColumnIndex(COL_CONNECTION_TYPE));
        } catch (Exception e) {
            // An exception after the first assignment leaves types[0] filled and types[1] at -1.
            Logger.error(TABLE_NAME, "Error retrieving a last connection type.", e);
        } finally {
            DatabaseUtilities.closeCursor(c);
        }

        return types;
    }

    /**
     * Returns the newest row's identity fields as strings keyed by column code, plus "status"
     * true; any shortfall yields an empty bundle with no "status" key.
     */
    static Bundle getLastConnectionInfo() {

        synchronized (LOCK_INFO) {

            final Bundle bundle = new Bundle();
            final String tableName = CONNECTION_TABLE_NAME;

            if (DatabaseOpener.isTableEmpty(tableName)) {
                return bundle;
            }

            Cursor c = null;

            try {
                final SQLiteDatabase db = FrameworkState.getDatabase();
                if (db == null) {
                    return bundle;
                }

                // When the open database's version differs from DatabaseConfig, an upgrade is
                // scheduled and the empty bundle is returned; the query runs only when the
                // versions match.
                if (db.getVersion() != DatabaseConfig.getDatabaseVersion()) {
                    DatabaseHelper.scheduleUpgrade();
                } else {
                    c = db.rawQuery("Select " + COL_CONNECTION_TYPE + ", " + COL_NETWORK_TYPE + ", " + COL_CID +
                                    ", " + COL_LAC + ", " + COL_PCI + ", " + COL_PSC + ", " + COL_CPID + ", " + COL_BSIC +
                                    ", " + COL_RFCN + ", " + COL_BANDWIDTH + ", " + COL_METEREDNESS + ", " + COL_BSSID
                                    + " FROM " + tableName + " ORDER BY " + ID_COLUMN + " DESC LIMIT 1",
                            new String[]{});

                    if (c == null || !c.moveToFirst()) {
                        return bundle;
                    }

                    final int connectionTypeCol = c.getColumnIndex(COL_CONNECTION_TYPE);
                    final int networkTypeCol = c.getColumnIndex(COL_NETWORK_TYPE);
                    final int cidCol = c.getColumnIndex(COL_CID);
                    final int lacCol = c.getColumnIndex(COL_LAC);
                    final int pciCol = c.getColumnIndex(COL_PCI);
                    final int pscCol = c.getColumnIndex(COL_PSC);
                    final int cpidCol = c.getColumnIndex(COL_CPID);
                    final int bsicCol = c.getColumnIndex(COL_BSIC);
                    final int rfcnCol = c.getColumnIndex(COL_RFCN);
                    final int bandwidthCol = c.getColumnIndex(COL_BANDWIDTH);
                    final int meterednessCol = c.getColumnIndex(COL_METEREDNESS);
                    final int bssidCol = c.getColumnIndex(COL_BSSID);

                    // If the connection type, CID, LAC, PCI or BSSID column is absent from the
                    // result, the empty bundle is returned.
                    if (connectionTypeCol == -1
                            || cidCol == -1
                            || lacCol == -1 ||
                            pciCol == -1
                            || bssidCol == -1) {
                        return bundle;
                    }

                    final String connectionType = DatabaseOpener.getStringSafe(c, connectionTypeCol);
                    final String cid = DatabaseOpener.getStringSafe(c, cidCol);
                    final String lac = DatabaseOpener.getStringSafe(c, lacCol);
                    final String pci = DatabaseOpener.getStringSafe(c, pciCol);
                    final String psc = DatabaseOpener.getStringSafe(c, pscCol);
                    final String cpid = DatabaseOpener.getStringSafe(c, cpidCol);
                    final String bsic = DatabaseOpener.getStringSafe(c, bsicCol);
                    final String rfcn = DatabaseOpener.getStringSafe(c, rfcnCol);
                    final String bandwidth = DatabaseOpener.getStringSafe(c, bandwidthCol);
                    final String meteredness = DatabaseOpener.getStringSafe(c, meterednessCol);
                    final String bssid = DatabaseOpener.getStringSafe(c, bssidCol);

                    final String networkType = DatabaseOpener.getStringSafe(c, networkTypeCol);

                    // The bundle is all or nothing: one null among the twelve values returns it
                    // empty, so a caller never sees a partial set with status true.
                    if (connectionType == null || cid == null || lac == null || pci == null || psc == null
                            || cpid == null || bsic == null || bandwidth == null || rfcn == null
                            || meteredness == null || networkType == null || bssid == null) {
                        return bundle;
                    }

                    // Every value is stored as a string, including numeric ones; the network type
                    // is the rep number as text.
                    bundle.putString(COL_NETWORK_TYPE, networkType);
                    bundle.putString(COL_BSSID, bssid);
                    bundle.putString(COL_CID, cid);
                    bundle.putString(COL_LAC, lac);
                    bundle.putString(COL_CONNECTION_TYPE, connectionType);
                    bundle.putString(COL_PCI, pci);
                    bundle.putString(COL_PSC, psc);
                    bundle.putString(COL_CPID, cpid);
                    bundle.putString(COL_BSIC, bsic);
                    bundle.putString(COL_RFCN, rfcn);
                    bundle.putString(COL_BANDWIDTH, bandwidth);
                    bundle.putString(COL_METEREDNESS, meteredness);
                    // Written last, so a true "status" means all twelve fields above were put.
                    bundle.putBoolean("status", true);
                }
            } catch (Exception e) {
                Logger.error(TABLE_NAME, "Error retrieving a last connection info", e);
            } finally {
                DatabaseUtilities.closeCursor(c);
            }

            return bundle;
        }
    }

    /**
     * Returns the newest row's start and end times keyed COL_START_TIME and COL_END_TIME with
     * "status" true; every failure path sets "status" false, except a null database, which returns
     * a bundle with no keys at all.
     */
    static Bundle getLastConnectionTimes() {

        synchronized (LOCK_TIMES) {
            final Bundle bundle = new Bundle();
            final String tableName = CONNECTION_TABLE_NAME;

            if (DatabaseOpener.isTableEmpty(tableName)) {
                bundle.putBoolean("status", false);
                return bundle;
            }

            Cursor c = null;

            try {
                SQLiteDatabase db = FrameworkState.getDatabase();
                if (db == null) {
                    return bundle;
                }
                // Example: a newest row with start 1000 and end 0 gives C4=1000, C5=0 and status
                // true, meaning the connection is still open.
                c = db.rawQuery("Select " + COL_START_TIME + ", " + COL_END_TIME + " FROM " + tableName +
                                " ORDER BY " + ID_COLUMN + " DESC LIMIT 1",
                        new String[]{});

                if (c == null || !c.moveToFirst()) {
                    bundle.putBoolean("status", false);
                    return bundle;
                }

                final int startTimeCol = c.getColumnIndex(COL_START_TIME);
                final int endTimeCol = c.getColumnIndex(COL_END_TIME);

                if (startTimeCol == -1
                        || endTimeCol == -1) {
                    bundle.putBoolean("status", false);
                    return bundle;
                }

                // A null value from getStringSafe makes Long.parseLong throw
                // NumberFormatException, which the first catch turns into status false without
                // logging.
                final long startTime = Long.parseLong(DatabaseOpener.getStringSafe(c, startTimeCol));
                final long endTime = Long.parseLong(DatabaseOpener.getStringSafe(c, endTimeCol));

                // The times are put only after both parses succeed, so a failed parse leaves
                // neither time in the bundle.
                bundle.putLong(COL_START_TIME, startTime);
                bundle.putLong(COL_END_TIME, endTime);
                bundle.putBoolean("status", true);

            } catch (NumberFormatException e) {
                bundle.putBoolean("status", false);
            } catch (Exception e) {
                Logger.error(TABLE_NAME, "Error retrieving a last connection times", e);
                bundle.putBoolean("status", false);
            } finally {
                DatabaseUtilities.closeCursor(c);
            }

            return bundle;
        }
    }

    /**
     * Checks if this is new connection, or if this is part of an old connection
     *
     * @param connInformation incoming connection
     * @return boolean T/F
     */
    static boolean isNewConnection(final ConnectionInfo connInformation) {

        // An empty table means any incoming connection is the first, so it is always new.
        if (DatabaseOpener.isTableEmpty(CONNECTION_TABLE_NAME)) {
            return true;
        }

        // The incoming type goes through its rep number and fromRepNumber, the same encoding
        // toContentValues stores, before choosing a comparison.
        final NetworkType networkType = NetworkType.fromRepNumber(connInformation.getNetworkType().getRepNumber());

        // Wi-Fi types compare BSSID and SSID; mobile and call-service types compare cell fields;
        // every other type reaches isNewDefaultConnection, which applies the mobile comparison.
        switch (networkType) {
            case WIFI:
            case WIFI_ROAMING:
                return isNewWifiConnection(connInformation);
            case MOBILE:
            case MOBILE_ROAMING:
            case CALL_SERVICE_ONLY:
            case CALL_SERVICE_ONLY_ROAMING:
                return isNewMobileConnection(connInformation);
            default:
                return isNewDefaultConnection(connInformation);
        }
    }

    private static boolean isNewWifiConnection(final ConnectionInfo connInformation) {

        boolean isSame = false;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = FrameworkState.getDatabase();
            if (db == null) {
                // A null database answers false, so the connection is treated as a continuation,
                // the opposite of the exception path below.
                return false;
            }
            cursor = db.rawQuery("Select " + COL_NETWORK_TYPE + ", " + COL_BSSID + ", " + COL_SSID +
                            ", " + COL_START_TIME + ", " + COL_END_TIME +
                            " FROM " + CONNECTION_TABLE_NAME + " ORDER BY " + ID_COLUMN + " DESC LIMIT 1",
                    new String[]{});

            // The table can empty between the check in isNewConnection and this query; no row
            // means the connection is new.
            if (!cursor.moveToFirst()) {
                return true;
            }

            final int newNetworkType = connInformation.getNetworkType().getRepNumber();
            final long timestamp = connInformation.getStartTime();
            final String bssid = connInformation.getBssid();
            final String ssid = connInformation.getSsid();

            // Values are parsed from text; a null start or end, or a null stored BSSID or SSID
            // reaching equals, throws and is caught, so the connection counts as new.
            final int networkType = Integer.parseInt(cursor.getString(0));
            final String oldBssid = cursor.getString(1);

            final String oldSsid = cursor.getString(2);
            final long oldStart = Long.parseLong(cursor.getString(3));
            final long oldEnd = Long.parseLong(cursor.getString(4));

            // The rep numbers must match exactly as well as BSSID and SSID, so the same access
            // point under a different network type counts as different.
            isSame = newNetworkType == networkType && oldBssid.equals(bssid) && oldSsid.equals(ssid);

            // "Ended" here means COL_END_TIME is 0, which is how toContentValues and reopenLastConnection
            // mark a row.
            boolean isLastEnded = oldEnd == 0;

            // Example: the stored row has start 1000, end time 0 and the same BSSID and SSID. An
            // incoming start of 1500 gives false, so the row is continued. If the BSSID differs,
            // or the end time is non-zero, the result is true. An incoming start of 900 gives false in
            // every case.
            return timestamp >= oldStart && (!isLastEnded || !isSame);
        } catch (Exception e) {
            // Any read or parse failure is treated as a new connection.
            return true;
        } finally {
            DatabaseUtilities.closeCursor(cursor);
        }
    }

    /**
     * The mobile identity is thirteen stored fields compared with the incoming values. A null
     * stored MCC or MNC throws inside equals and is caught, so the connection counts as new.
     */
    private static boolean isNewMobileConnection(final ConnectionInfo connInformation) {

        // difference becomes the result: true means a new row is needed.
        boolean difference = false, isSame = false;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = FrameworkState.getDatabase();
            if (db == null) {
                // As in the Wi-Fi check, a null database reports a continuation rather than a new
                // connection.
                return false;
            }
            cursor = db.rawQuery("Select " + COL_NETWORK_TYPE + ", " + COL_CONNECTION_TYPE + ", " + COL_START_TIME +
                            ", " + COL_END_TIME + ", " + COL_CID + ", " + COL_LAC + ", " + COL_PCI + ", " + COL_PSC +
                            ", " + COL_CPID + ", " + COL_BSIC + ", " + COL_RFCN + ", " + COL_BANDWIDTH + ", " + COL_METEREDNESS +
                            ", " + COL_MCC + ", " + COL_MNC + " FROM " + CONNECTION_TABLE_NAME + " ORDER BY " + ID_COLUMN + " DESC " +
                            "LIMIT 1",
                    new String[]{});

            if (!cursor.moveToFirst()) {
                return true;
            }
            // Columns are looked up by name here, unlike the positional reads in the Wi-Fi check,
            // so the SELECT order does not matter.
            final int storedNetworkType = cursor.getInt(cursor.getColumnIndex(COL_NETWORK_TYPE));
            final int storedConnectionType = cursor.getInt(cursor.getColumnIndex(COL_CONNECTION_TYPE));
            final long storedStartTime = cursor.getLong(cursor.getColumnIndex(COL_START_TIME));
            final long storedEndTime = cursor.getLong(cursor.getColumnIndex(COL_END_TIME));
            // The stored CID is read as a long and the rest as ints, each compared with ==, so any
            // single field change, such as a new PCI or bandwidth, makes isSame false.
            final long cid = cursor.getLong(cursor.getColumnIndex(COL_CID));
            final int lac = cursor.getInt(cursor.getColumnIndex(COL_LAC));
            final int pci = cursor.getInt(cursor.getColumnIndex(COL_PCI));
            final int psc = cursor.getInt(cursor.getColumnIndex(COL_PSC));
            final int cpid = cursor.getInt(cursor.getColumnIndex(COL_CPID));
            final int bsic = cursor.getInt(cursor.getColumnIndex(COL_BSIC));
            final int rfcn = cursor.getInt(cursor.getColumnIndex(COL_RFCN));
            final int bandwidth = cursor.getInt(cursor.getColumnIndex(COL_BANDWIDTH));
            final int meteredness = cursor.getInt(cursor.getColumnIndex(COL_METEREDNESS));
            final String mcc = cursor.getString(cursor.getColumnIndex(COL_MCC));
            final String mnc = cursor.getString(cursor.getColumnIndex(COL_MNC));

            isSame = storedNetworkType == connInformation.getNetworkType().getRepNumber()
                    && storedConnectionType == connInformation.getConnTechnology()
                    && pci == connInformation.getPci()
                    && psc == connInformation.getPsc()
                    && cpid == connInformation.getCpid()
                    && bsic == connInformation.getBsic()
                    && cid == connInformation.getCid()
                    && lac == connInformation.getLac()
                    && rfcn == connInformation.getRfcn()
                    && bandwidth == connInformation.getBandwidth()
                    && meteredness == connInformation.getMeteredness()
                    && mcc.equals(connInformation.getMcc())
                    && mnc.equals(connInformation.getMnc());

            // An incoming start earlier than the stored start returns false whatever the fields
            // say, so out-of-order events never open a new row.
            difference = connInformation.getStartTime() >= storedStartTime;

            boolean isLastEnded = storedEndTime == 0;

            // Example: stored start 2000, end 0 and all fields equal; an incoming start of 2500
            // gives false, a continuation. With stored end 3000 the result is true, and the same
            // is true for a changed CID.
            difference = difference && (!isLastEnded || !isSame);

            return difference;
        } catch (Exception err) {
            // Exceptions, including a null stored MCC or MNC, make the connection count as new.
            return true;
        } finally {
            DatabaseUtilities.closeCursor(cursor);
        }
    }

    /**
     * Network types outside the Wi-Fi and mobile groups use the mobile comparison unchanged, so
     * they are matched on cell fields, meteredness, MCC and MNC.
     */
    private static boolean isNewDefaultConnection(final ConnectionInfo connInfo) {
        return isNewMobileConnection(connInfo);
    }
}
