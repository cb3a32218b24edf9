package com.calldorado.sdk.framework;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Stores one row per observed connection. The newest row (highest _id) is treated as the current
 * connection. COL_STATUS holds that row's end timestamp, and 0 there means the connection is still
 * open.
 */
class ConnectionTable {
    static final int NO_VALUE = -1;

    /**
     * These names are the stored column names and also the keys of the Bundles returned below, so
     * renaming one breaks existing rows and every caller that reads those Bundle keys.
     */
    static final String COL_NETWORK_TYPE = "C0";
    static final String COL_CONNECTION_TYPE = "C1";
    static final String COL_OPERATOR_NAME = "C3";
    static final String COL_START_TIME = "C4";
    static final String COL_STATUS = "C5";
    static final String COL_BYTES_IN = "C6";
    static final String COL_SIGNAL_TYPE = "C7";
    static final String COL_IP_ADDRESS = "C8";
    static final String COL_DETAILS = "C9";

    static final String COL_END_TIME = "T11";
    static final String COL_DURATION = "T12";

    static final String COL_CARRIER_ID = "TC15";

    static final String COL_CARRIER_NAME = "TC16";

    static final String COL_CELL_ID = "TC17";

    static final String COL_LAC = "TC18";

    static final String COL_ROAMING_FLAG = "TC19";

    static final String COL_SIM_STATE = "TC20";

    static final String COL_QUALITY = "TC21";

    static final String COL_LEVEL = "TC22";

    static final String COL_RSSI = "TC23";

    static final String COL_SNR = "TC24";

    static final String COL_TX_RATE = "TC25";

    static final String COL_RX_RATE = "TC26";

    static final String COL_PING = "TC27";

    static final String COL_JITTER = "TC28";

    static final String COL_PACKET_LOSS = "TC29";

    static final String COL_LATENCY = "TC30";

    static final String COL_MCC = "TC31";

    static final String COL_MNC = "TC32";

    static final String COL_BAND = "TC33";

    static final String COL_CHANNEL = "TC34";

    static final String COL_FREQUENCY = "TC35";

    static final String COL_BANDWIDTH = "TC36";

    static final String COL_TECHNOLOGY = "TC37";

    static final String COL_OPERATOR_CODE = "TC38";

    static final String COL_REGISTERED = "TC39";

    static final String COL_ATTACHED = "TC40";

    static final String COL_DATA_STATE = "TC41";

    static final String COL_VOICE_STATE = "TC42";

    static final String COL_SMS_STATE = "TC43";

    /**
     * Used as the log tag and passed to DatabaseHelper. All queries here read
     * CONNECTION_TABLE_NAME.
     */
    static final String TABLE_NAME = "CTable";
    static final String CONNECTION_TABLE_NAME = Constants.CONNECTION_TABLE;
    private static final String ID_COLUMN = "_id";
    /**
     * Each lock guards only its own method. Calls to different methods are not serialized against
     * each other, so an update can run alongside a read of the same row.
     */
    private static final Object LOCK_END_TIME = new Object();
    private static final Object LOCK_ID = new Object();
    private static final Object LOCK_INFO = new Object();
    private static final Object LOCK_TIMES = new Object();

    /**
     * Builds a row for insert. Every new row starts open, with status 0, whatever connResult's end
     * time is. That end time goes to COL_END_TIME, which nothing in this class updates afterwards.
     * The network is stored as its rep number, which isNewConnection decodes with
     * NetworkType.fromRepNumber. A column holds the ConnectionInfo value it is written from here,
     * whatever its constant's name says (C6 the cell id, C8 the BSSID, T11/T12 the Wi-Fi timings).
     */
    static ContentValues toContentValues(final ConnectionInfo connResult) {

        final ContentValues contentValues = new ContentValues();

        contentValues.put(COL_NETWORK_TYPE, connResult.getNetworkType().getRepNumber());
        contentValues.put(COL_CONNECTION_TYPE, connResult.getConnTechnology());
        contentValues.put(COL_OPERATOR_NAME, connResult.getNetworkOperator());
        contentValues.put(COL_START_TIME, connResult.getStartTime());

        // 0 = unfinished
        contentValues.put(COL_STATUS, 0);

        contentValues.put(COL_BYTES_IN, connResult.getCid());
        contentValues.put(COL_SIGNAL_TYPE, connResult.getLac());
        contentValues.put(COL_IP_ADDRESS, connResult.getBssid());
        contentValues.put(COL_DETAILS, connResult.getSsid());
        contentValues.put(COL_END_TIME, connResult.getTimeToIp());
        contentValues.put(COL_DURATION, connResult.getTimeToConnect());

        contentValues.put(COL_CARRIER_ID, connResult.getMcc());
        contentValues.put(COL_CARRIER_NAME, connResult.getMnc());
        contentValues.put(COL_CELL_ID, connResult.getWifiFrequency());
        contentValues.put(COL_LAC, connResult.getPci());
        contentValues.put(COL_ROAMING_FLAG, connResult.getRfcn());
        contentValues.put(COL_SIM_STATE, connResult.getWifiRssi());
        contentValues.put(COL_QUALITY, connResult.getBsic());
        contentValues.put(COL_LEVEL, connResult.getPsc());
        contentValues.put(COL_RSSI, connResult.getBandwidth());
        contentValues.put(COL_SNR, connResult.getCpid());
        contentValues.put(COL_TX_RATE, connResult.getWifiLinkSpeed());
        contentValues.put(COL_RX_RATE, connResult.getSimOperator());
        contentValues.put(COL_PING, connResult.getNrState());
        contentValues.put(COL_JITTER, connResult.getNrBearer());
        contentValues.put(COL_PACKET_LOSS, connResult.getNrFrequencyRange());
        contentValues.put(COL_LATENCY, connResult.getRoamingState());
        contentValues.put(COL_MCC, connResult.getDataSimSlot());
        contentValues.put(COL_MNC, connResult.getMeteredness());
        contentValues.put(COL_BAND, connResult.getVoiceSimSlot());
        contentValues.put(COL_CHANNEL, connResult.getCarrierAggregation());
        contentValues.put(COL_FREQUENCY, connResult.getDuplexMode());
        contentValues.put(COL_BANDWIDTH, connResult.getCellBandwidths());
        contentValues.put(COL_TECHNOLOGY, connResult.getCellBands());
        contentValues.put(COL_OPERATOR_CODE, connResult.getWifiChannelWidth());
        contentValues.put(COL_REGISTERED, QosDefaults.getTraceStartTtl());
        contentValues.put(COL_ATTACHED, connResult.getWifiStandard());
        contentValues.put(COL_DATA_STATE, connResult.getWifiSecurity());
        contentValues.put(COL_VOICE_STATE, connResult.getWifiMaxLinkSpeed());
        contentValues.put(COL_SMS_STATE, connResult.getDataConnectionState());

        return contentValues;
    }

    /**
     * Updates the end timestamp of the newest connection.
     *
     * @param timestamp end connection timestamp
     * @return id of row updated
     */
    static int updateEndTime(final long timestamp) {

        // The end timestamp is written into COL_STATUS of the newest row. That column is what
        // isLastConnectionOpen, getLastConnectionTimes and the isNew* checks read as the end time.
        synchronized (LOCK_END_TIME) {

            final String tableName = CONNECTION_TABLE_NAME;

            // An empty table, a missing database or any exception all return the QosDefaults
            // minimum sentinel, not a row id.
            if (DatabaseOpener.isTableEmpty(tableName)) {
                return QosDefaults.getMinSentinel();
            }

            try {

                SQLiteDatabase db = FrameworkState.getDatabase();
                if (db == null) {
                    return QosDefaults.getMinSentinel();
                }

                final int id = DatabaseUtilities.getLastId(db, tableName);

                // An id of 0 is returned as it is, and nothing is written.
                if (id == 0) {
                    return id;
                }
                ContentValues cv = new ContentValues();
                cv.put(COL_STATUS, timestamp);
                DatabaseHelper.performOperation(
                                        cv, tableName, TABLE_NAME, ID_COLUMN + "=" + "'" + id + "'",
                                        DatabaseHelper.DbOperation.UPDATE, null, null);

                return id;
            } catch (Exception e) {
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

        long result = QosDefaults.getMinSentinel();

        final String tableName = CONNECTION_TABLE_NAME;

        if (DatabaseOpener.isTableEmpty(tableName)) {
            return result == 0;
        }

        Cursor c = null;

        try {
            SQLiteDatabase db = FrameworkState.getDatabase();
            if (db == null) {
                return false;
            }
            c = db.rawQuery("Select " + COL_STATUS + " FROM " + tableName + " ORDER BY " + ID_COLUMN + " DESC LIMIT 1",
                    new String[]{});

            if (!c.moveToFirst()) {
                return false;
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
        return result == 0;

    }

    /**
     * Returns the start time of the newest row. An empty table, a missing database, no row, a null
     * value or a non-numeric value all yield the QosDefaults minimum sentinel.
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
            c = db.rawQuery("Select " + column + " FROM " + tableName + " WHERE " + ID_COLUMN +
                            "=" + connID + " LIMIT 1",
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
     * Checks to get ID of newest connection. Does NOT mean that is an open connection.
     * May or may not have 0 time end-time
     *
     * @return integer ID of top
     */
    static int getLastConnectionId() {

        // Returns -1 when the table is empty or on any exception. This is a different failure
        // value from updateEndTime's sentinel, so callers must check for -1 here.
        synchronized (LOCK_ID) {
            int result = -1;

            final String tableName = CONNECTION_TABLE_NAME;

            if (DatabaseOpener.isTableEmpty(tableName)) {
                return result;
            }

            try {
                SQLiteDatabase db = FrameworkState.getDatabase();
                result = DatabaseUtilities.getLastId(db, tableName);
            } catch (Exception e) {
                Logger.error(TABLE_NAME, "Error retrieving a Connection ID", e);
                result = -1;
            }

            return result;
        }
    }

    /**
     * Result layout is [network rep number, connection type], and each entry stays -1 when it
     * cannot be read.
     */
    @SuppressLint("Range")
    static int[] getLastConnectionTypes(int connectionID) {

        final int[] types = new int[]{-1, -1};

        Cursor c = null;

        try {
            final SQLiteDatabase db = FrameworkState.getDatabase();
            if (db == null) {
                return types;
            }
            c = db.rawQuery("Select " + COL_NETWORK_TYPE + ", " + COL_CONNECTION_TYPE + " FROM " + CONNECTION_TABLE_NAME +
                            " WHERE " + ID_COLUMN + "=" + connectionID + " ORDER BY " + ID_COLUMN + " DESC LIMIT 1",
                    new String[]{});

            if (c == null || !c.moveToFirst()) {
                return types;
            }

            // If the second read throws, the array keeps the network type with the connection type
            // still -1.
            types[0] = c.getInt(c.getColumnIndex(COL_NETWORK_TYPE));
            types[1] = c.getInt(c.getColumnIndex(COL_CONNECTION_TYPE));
        } catch (Exception e) {
            Logger.error(TABLE_NAME, "Error retrieving a last connection type.", e);
        } finally {
            DatabaseUtilities.closeCursor(c);
        }

        return types;
    }

    /**
     * Returns the newest row's values as strings keyed by column name. "status" is set to true
     * only when all twelve values were read as non-null. Otherwise the Bundle is empty and
     * getBoolean("status") gives false.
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

                // On a version mismatch this only schedules an upgrade and returns the empty
                // Bundle. No data is read until the versions match.
                if (db.getVersion() != DatabaseConfig.getDatabaseVersion()) {
                    DatabaseHelper.scheduleUpgrade();
                } else {
                    c = db.rawQuery("Select " + COL_CONNECTION_TYPE + ", " + COL_NETWORK_TYPE + ", " + COL_BYTES_IN +
                                    ", " + COL_SIGNAL_TYPE + ", " + COL_LAC + ", " + COL_LEVEL + ", " + COL_SNR + ", " + COL_QUALITY +
                                    ", " + COL_ROAMING_FLAG + ", " + COL_RSSI + ", " + COL_MNC + ", " + COL_IP_ADDRESS
                                    + " FROM " + tableName + " ORDER BY " + ID_COLUMN + " DESC LIMIT 1",
                            new String[]{});

                    if (c == null || !c.moveToFirst()) {
                        return bundle;
                    }

                    final int connectionTypeCol = c.getColumnIndex(COL_CONNECTION_TYPE);
                    final int networkTypeCol = c.getColumnIndex(COL_NETWORK_TYPE);
                    final int bytesInCol = c.getColumnIndex(COL_BYTES_IN);
                    final int lteCol = c.getColumnIndex(COL_SIGNAL_TYPE);
                    final int cellIDCol = c.getColumnIndex(COL_LAC);
                    final int dbmRSSILevelCol = c.getColumnIndex(COL_LEVEL);
                    final int dbmRSSISNRCol = c.getColumnIndex(COL_SNR);
                    final int dbmASULevelCol = c.getColumnIndex(COL_QUALITY);
                    final int roamingFlagCol = c.getColumnIndex(COL_ROAMING_FLAG);
                    final int signalCol = c.getColumnIndex(COL_RSSI);
                    final int mnc = c.getColumnIndex(COL_MNC);
                    final int ipAddress = c.getColumnIndex(COL_IP_ADDRESS);

                    // Only these five indices are checked for -1. The other columns are passed to
                    // getStringSafe whatever their index.
                    if (connectionTypeCol == -1
                            || bytesInCol == -1
                            || lteCol == -1 ||
                            cellIDCol == -1
                            || ipAddress == -1) {
                        return bundle;
                    }

                    final String connectionType = DatabaseOpener.getStringSafe(c, connectionTypeCol);
                    final String bytesIn = DatabaseOpener.getStringSafe(c, bytesInCol);
                    final String lteType = DatabaseOpener.getStringSafe(c, lteCol);
                    final String cellID = DatabaseOpener.getStringSafe(c, cellIDCol);
                    final String dbmRSSILevel = DatabaseOpener.getStringSafe(c, dbmRSSILevelCol);
                    final String dbmRSSISNR = DatabaseOpener.getStringSafe(c, dbmRSSISNRCol);
                    final String dbmASULevel = DatabaseOpener.getStringSafe(c, dbmASULevelCol);
                    final String roamingFlag = DatabaseOpener.getStringSafe(c, roamingFlagCol);
                    final String signal = DatabaseOpener.getStringSafe(c, signalCol);
                    final String mncStr = DatabaseOpener.getStringSafe(c, mnc);
                    final String ip = DatabaseOpener.getStringSafe(c, ipAddress);

                    final String networkType = DatabaseOpener.getStringSafe(c, networkTypeCol);

                    if (connectionType == null || bytesIn == null || lteType == null || cellID == null || dbmRSSILevel == null
                            || dbmRSSISNR == null || dbmASULevel == null || signal == null || roamingFlag == null
                            || mncStr == null || networkType == null || ip == null) {
                        return bundle;
                    }

                    bundle.putString(COL_NETWORK_TYPE, networkType);
                    bundle.putString(COL_IP_ADDRESS, ip);
                    bundle.putString(COL_BYTES_IN, bytesIn);
                    bundle.putString(COL_SIGNAL_TYPE, lteType);
                    bundle.putString(COL_CONNECTION_TYPE, connectionType);
                    bundle.putString(COL_LAC, cellID);
                    bundle.putString(COL_LEVEL, dbmRSSILevel);
                    bundle.putString(COL_SNR, dbmRSSISNR);
                    bundle.putString(COL_QUALITY, dbmASULevel);
                    bundle.putString(COL_ROAMING_FLAG, roamingFlag);
                    bundle.putString(COL_RSSI, signal);
                    bundle.putString(COL_MNC, mncStr);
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
     * "status" is false when the table is empty, no row exists, a column is missing, or either
     * value is null or non-numeric. Long.parseLong throws NumberFormatException on null, and that
     * case is handled without logging. With no database the Bundle has no "status" key at all,
     * which getBoolean also reads as false.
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
                c = db.rawQuery("Select " + COL_START_TIME + ", " + COL_STATUS + " FROM " + tableName +
                                " ORDER BY " + ID_COLUMN + " DESC LIMIT 1",
                        new String[]{});

                if (c == null || !c.moveToFirst()) {
                    bundle.putBoolean("status", false);
                    return bundle;
                }

                final int startTimeCol = c.getColumnIndex(COL_START_TIME);
                final int endTimeCol = c.getColumnIndex(COL_STATUS);

                if (startTimeCol == -1
                        || endTimeCol == -1) {
                    bundle.putBoolean("status", false);
                    return bundle;
                }

                final long startTime = Long.parseLong(DatabaseOpener.getStringSafe(c, startTimeCol));
                final long endTime = Long.parseLong(DatabaseOpener.getStringSafe(c, endTimeCol));

                bundle.putLong(COL_START_TIME, startTime);
                bundle.putLong(COL_STATUS, endTime);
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

        // An empty table always counts as a new connection.
        if (DatabaseOpener.isTableEmpty(CONNECTION_TABLE_NAME)) {
            return true;
        }

        final NetworkType networkType = NetworkType.fromRepNumber(connInformation.getNetworkType().getRepNumber());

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

    /**
     * Wi-Fi identity is network type, IP address and details. No row, or any exception (for
     * example a null stored IP or a non-numeric time), counts as new. A missing database counts as
     * not new.
     */
    private static boolean isNewWifiConnection(final ConnectionInfo connInformation) {

        boolean isSame = false;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = FrameworkState.getDatabase();
            if (db == null) {
                return false;
            }
            cursor = db.rawQuery("Select " + COL_NETWORK_TYPE + ", " + COL_IP_ADDRESS + ", " + COL_DETAILS +
                            ", " + COL_START_TIME + ", " + COL_STATUS +
                            " FROM " + CONNECTION_TABLE_NAME + " ORDER BY " + ID_COLUMN + " DESC LIMIT 1",
                    new String[]{});

            if (!cursor.moveToFirst()) {
                return true;
            }

            final int newNetworkType = connInformation.getNetworkType().getRepNumber();
            final long timestamp = connInformation.getStartTime();
            final String ipAddress = connInformation.getBssid();
            final String details = connInformation.getSsid();

            final int networkType = Integer.parseInt(cursor.getString(0));
            final String oldIp = cursor.getString(1);

            final String oldDetails = cursor.getString(2);
            final long oldStart = Long.parseLong(cursor.getString(3));
            final long oldEnd = Long.parseLong(cursor.getString(4));

            isSame = newNetworkType == networkType && oldIp.equals(ipAddress) && oldDetails.equals(details);

            // "Ended" here means COL_STATUS is 0, which is how toContentValues and reopenLastConnection
            // mark a row.
            boolean isLastEnded = oldEnd == 0;

            // Example: the stored row has start 1000, status 0 and the same IP and details. An
            // incoming start of 1500 gives false, so the row is continued. If the IP differs, or
            // the status is non-zero, the result is true. An incoming start of 900 gives false in
            // every case.
            return timestamp >= oldStart && (!isLastEnded || !isSame);
        } catch (Exception e) {
            return true;
        } finally {
            DatabaseUtilities.closeCursor(cursor);
        }
    }

    /**
     * The mobile identity is thirteen stored fields compared with the incoming values. The "new"
     * locals hold the stored row's values, not the incoming ones. A null stored carrier id or name
     * throws inside equals and is caught, so the connection counts as new.
     */
    private static boolean isNewMobileConnection(final ConnectionInfo connInformation) {

        boolean difference = false, isSame = false;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = FrameworkState.getDatabase();
            if (db == null) {
                return false;
            }
            cursor = db.rawQuery("Select " + COL_NETWORK_TYPE + ", " + COL_CONNECTION_TYPE + ", " + COL_START_TIME +
                            ", " + COL_STATUS + ", " + COL_BYTES_IN + ", " + COL_SIGNAL_TYPE + ", " + COL_LAC + ", " + COL_LEVEL +
                            ", " + COL_SNR + ", " + COL_QUALITY + ", " + COL_ROAMING_FLAG + ", " + COL_RSSI + ", " + COL_MNC +
                            ", " + COL_CARRIER_ID + ", " + COL_CARRIER_NAME + " FROM " + CONNECTION_TABLE_NAME + " ORDER BY " + ID_COLUMN + " DESC " +
                            "LIMIT 1",
                    new String[]{});

            if (!cursor.moveToFirst()) {
                return true;
            }
            final int newNetworkType = cursor.getInt(cursor.getColumnIndex(COL_NETWORK_TYPE));
            final int newConnectionType = cursor.getInt(cursor.getColumnIndex(COL_CONNECTION_TYPE));
            final long newStartTime = cursor.getLong(cursor.getColumnIndex(COL_START_TIME));
            final long newEndTime = cursor.getLong(cursor.getColumnIndex(COL_STATUS));
            final long bytes = cursor.getLong(cursor.getColumnIndex(COL_BYTES_IN));
            final int lte = cursor.getInt(cursor.getColumnIndex(COL_SIGNAL_TYPE));
            final int lac = cursor.getInt(cursor.getColumnIndex(COL_LAC));
            final int level = cursor.getInt(cursor.getColumnIndex(COL_LEVEL));
            final int snr = cursor.getInt(cursor.getColumnIndex(COL_SNR));
            final int asu = cursor.getInt(cursor.getColumnIndex(COL_QUALITY));
            final int roamInt = cursor.getInt(cursor.getColumnIndex(COL_ROAMING_FLAG));
            final int rssi = cursor.getInt(cursor.getColumnIndex(COL_RSSI));
            final int mnc = cursor.getInt(cursor.getColumnIndex(COL_MNC));
            final String carrierID = cursor.getString(cursor.getColumnIndex(COL_CARRIER_ID));
            final String carrierName = cursor.getString(cursor.getColumnIndex(COL_CARRIER_NAME));

            isSame = newNetworkType == connInformation.getNetworkType().getRepNumber()
                    && newConnectionType == connInformation.getConnTechnology()
                    && lac == connInformation.getPci()
                    && level == connInformation.getPsc()
                    && snr == connInformation.getCpid()
                    && asu == connInformation.getBsic()
                    && bytes == connInformation.getCid()
                    && lte == connInformation.getLac()
                    && roamInt == connInformation.getRfcn()
                    && rssi == connInformation.getBandwidth()
                    && mnc == connInformation.getMeteredness()
                    && carrierID.equals(connInformation.getMcc())
                    && carrierName.equals(connInformation.getMnc());

            // An incoming start earlier than the stored start never counts as new, whatever the
            // other fields are.
            difference = connInformation.getStartTime() >= newStartTime;

            boolean isLastEnded = newEndTime == 0;

            // Same rule as for Wi-Fi: a new row is needed only when the stored row has a non-zero
            // status or any compared field differs.
            difference = difference && (!isLastEnded || !isSame);

            return difference;
        } catch (Exception err) {
            return true;
        } finally {
            DatabaseUtilities.closeCursor(cursor);
        }
    }

    /**
     * Network types without their own rule use the mobile field comparison.
     */
    private static boolean isNewDefaultConnection(final ConnectionInfo connInfo) {
        return isNewMobileConnection(connInfo);
    }
}
