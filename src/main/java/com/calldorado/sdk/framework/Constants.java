package com.calldorado.sdk.framework;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table names and CREATE statements of the "TNData" database. Every table has the row id "_id"
 * (getLastId, the range queries and clearDatabase's sqlite_sequence reset rely on it); the other
 * columns are the ones the table classes write, left untyped so that each keeps the value as written. The QoS and secondary-cell
 * tables (QOS_TABLE, SCI_TABLE) take their columns from QosTable and CellContentValues.
 */
/*package*/ final class Constants {

    static final String PRIMARY_KEY = "_id";
    static final String DEVICE_TABLE = "DeviceTable";
    static final String CONNECTION_TABLE = "ConnectionTable";
    static final String VIDEO_TABLE = "VideoTable";
    static final String VIDEO_ABR_TABLE = "VideoAbrTable";
    static final String WIFI_TABLE = "WifiTable";
    static final String QOS_TABLE = "QosTable";
    static final String SCI_TABLE = "SciTable";

    static final String DEVICE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS " + DEVICE_TABLE + " (" + PRIMARY_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT"
            + ", UID, D0, D1, D3, T7, T8, T9, CD, TD10, TD11"
            + ", TD12, TD13, TD14, TD16, TD17, TD18, TD19, TD20, TD21, TD22"
            + ", TD23, TD24, TD25, TD26, TD27, TD28, TD29, TD30, TD31, TD32"
            + ", TD33, TD34, TD35, TD36, TD37, TD38, TD39, TD40, TD41, TD42"
            + ", TD43, TD44, TD45, TD46, TD47, TD48, TD49, TD50, TD51, TD52"
            + ", TD53" + ")";

    static final String CONNECTION_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS " + CONNECTION_TABLE + " (" + PRIMARY_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT"
            + ", C0, C1, C3, C4, C5, C6, C7, C8, C9, T11"
            + ", T12, TC15, TC16, TC17, TC18, TC19, TC20, TC21, TC22, TC23"
            + ", TC24, TC25, TC26, TC27, TC28, TC29, TC30, TC31, TC32, TC33"
            + ", TC34, TC35, TC36, TC37, TC38, TC39, TC40, TC41, TC42, TC43" + ")";

    static final String VIDEO_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS " + VIDEO_TABLE + " (" + PRIMARY_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT"
            + ", QoSIDStart, QoSIDEnd, TV0, TV1, TV2, TV3, TV4, TV5, TV6, TV7"
            + ", TV8, TV9, TV10, TV11, TV12, TV13, TV14, TV15, TV16, TV17"
            + ", TV18, TV19, TV20, TV21, TV22, TV23" + ")";

    static final String VIDEO_ABR_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS " + VIDEO_ABR_TABLE + " (" + PRIMARY_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT"
            + ", TVA0, TVA1, TVA2, TVA3, TVA4, TVA5, TVA6, TVA7, TVA8, TVA9"
            + ", TVA10, TVA11, TVA12, TVA13, TVA14, TVA15, TVA16, TVA17, TVA18, TVA19"
            + ", TVA20, TVA21, TVA22, TVA23, TVA24, TVA25, TVA26, TVA27" + ")";

    static final String WIFI_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS " + WIFI_TABLE + " (" + PRIMARY_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT"
            + ", TIMESTAMP, BSSID, SSID, RSSI, FREQUENCY, LOCATION, CAPABILITIES, TWV1, TWV2, TWV3"
            + ", TWV4, TWV5" + ")";

    static final String QOS_TABLE_QUERY = QosTable.CREATE_QUERY;

    static final String SCI_TABLE_QUERY = CellContentValues.CREATE_QUERY;

    private Constants() {
    }

    /**
     * Creates every table of DatabaseTable that is not there yet.
     */
    static void createTables(SQLiteDatabase db) {
        for (DatabaseTable table : DatabaseTable.values()) {
            createTable(db, table.getTableName(), table.getQuery());
        }
    }

    /**
     * @return false when the statement fails (the error is logged)
     */
    static boolean createTable(SQLiteDatabase db, String tableName, String createQuery) {
        try {
            db.execSQL(createQuery);
            return true;
        } catch (Exception e) {
            Logger.error("TNAT_DB_Constants", "Error creating table " + tableName, e);
            return false;
        }
    }

}
