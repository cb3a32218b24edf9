package com.calldorado.sdk.framework;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * A class that defines the DB Table that saves the information about the device used by the user
 */
class DeviceTable {
    /**
     * The table's name
     */
    static final String TABLE_NAME = Constants.DEVICE_TABLE;

    /**
     * The main parameters of the DB Table
     */
    static final String ID_COLUMN = "_id";
    /**
     * Stored column names are short codes. buildValues and getFirstDeviceBundle both refer to them
     * only through these constants.
     */
    static final String UID_COLUMN = "UID";
    static final String DEV_MAN_COLUMN = "D0";
    static final String DEV_MOD_COLUMN = "D1";
    static final String OS_COLUMN = "D3";

    /**
     *  Application specific details
     */
    static final String APP_VERSION_COLUMN = "T7";
    static final String DB_VERSION_COLUMN = "T8";
    static final String UPLOAD_TIME_COLUMN = "T9";
    static final String CREATION_TIME_COLUMN = "CD";

    /**
     * Build version, Language, Locale, Network provider, MCC, etc
     */
    static final String SCREEN_RES_COLUMN = "TD10";
    static final String TOTAL_MEMORY_COLUMN = "TD11";
    static final String TOTAL_STORAGE_COLUMN = "TD12";
    static final String PACKAGE_NAME_COLUMN = "TD13";
    static final String BUILD_VERSION_COLUMN = "TD14";
    static final String LANGUAGE_COLUMN = "TD16";
    static final String LOCALE_COLUMN = "TD17";
    static final String SIM_SP_COLUMN = "TD18";
    static final String MCC_COLUMN = "TD19";
    static final String MNC_COLUMN = "TD20";


    /**
     * Misc: Installer package's name (if exists), all SIMs, app_hash, etc.
     */
    static final String ROOTED_COLUMN = "TD21";
    static final String INSTALLER_COLUMN = "TD22";
    static final String SLOT_COUNT_COLUMN = "TD23";
    static final String ALL_SIM_COLUMN = "TD24";
    static final String INSTALL_TIME_COLUMN = "TD25";
    static final String USER_AGENT_COLUMN = "TD26";
    static final String DSC_HASH_COLUMN = "TD27";
    static final String CHIPSET_COLUMN = "TD28";
    static final String SIM_STATE_COLUMN = "TD29";
    static final String SIM_SERVICE_TYPE_COLUMN = "TD30";
    static final String SIM_CARRIER_ID_COLUMN = "TD31";
    static final String SIM_GROUP_LEVEL_ID_COLUMN = "TD32";
    static final String SIM_SPECIFIC_CARRIER_ID_COLUMN = "TD33";
    static final String SIM_SPECIFIC_CARRIER_NAME_COLUMN = "TD34";
    static final String APN_COLUMN = "TD35";
    static final String TAC_COLUMN = "TD36";
    static final String FLAG_COLUMN = "TD37";
    static final String SUPPORTS_6GHZ_COLUMN = "TD38";
    static final String SOC_MANUFACTURER_COLUMN = "TD39";
    static final String SOC_MODEL_COLUMN = "TD40";
    static final String WIFI_BANDS_COLUMN = "TD41";
    static final String EXOPLAYER_VERSION_COLUMN = "TD42";
    static final String ACTIVE_ESIM_COLUMN = "TD43";
    static final String REDUCED_LOCATION_ACCURACY_COLUMN = "TD44";
    static final String DEVICE_BOARD_COLUMN = "TD45";
    static final String DEVICE_BRAND_COLUMN = "TD46";
    static final String DEVICE_ID_COLUMN = "TD47";
    static final String DEVICE_HOST_COLUMN = "TD48";
    static final String RADIO_VERSION_COLUMN = "TD49";
    static final String TARGET_SDK_COLUMN = "TD50";
    static final String SLICING_SUPPORTED_COLUMN = "TD51";
    static final String PHONE_TYPE_COLUMN = "TD52";
    static final String API_VERSION_COLUMN = "TD53";

    /**
     * Tag for Logger
     */
    static final String LOG_TAG = "TNAT_DBTABLE_Device";

    /**
     * Creates a content values object and adds all the provided values
     *
     * @param id          The UID
     * @param dev_man     Device's manufacturer
     * @param dev_mod     Device's model
     * @param os          Android version
     * @param App_v       App's version
     * @param DB_v        DB version
     * @param ults        The ts when the data was uploaded in milliseconds
     * @param cdts        The ts when the object was created in milliseconds
     * @param devScrRes   Device's screen resolution
     * @param totDevMem   Device's total memory
     * @param totDevStorage Device's total storage
     * @param packName    App's package name
     * @param buildVrs    Build version
     * @param devLang     Device's language
     * @param countryLocale Country's locale
     * @param simSP       SIM's service provider
     * @param mcc         MCC
     * @param mnc         MNC
     * @param isRooted    Specifies if the phone is rooted
     * @param installerName Application's installer package name when exists
     * @param slotCount   SIM slots provided in the device
     * @param allSIM      SIM information if multiple SIMs exists
     * @param installTime When the application was installed in the device
     * @param userAgent   The user agent
     * @param dscHash     The DSC hash
     * @param chipset       Chipset's model
     * @param simState      SIM's state
     * @param simServiceType SIM's service type
     * @param simCarrierId  SIM's carrier Id
     * @param simGroupLevelId SIM's group level id
     * @param simSpecificCarrierId SIM's specific carrier id
     * @param simSpecificCarrierName SIM's carrier's name
     * @param apn               APN
     * @param tac               TAC
     * @param supports6GHz      Specifies if 6Ghz are supported by the device
     * @param socManufacturer   The manufacturer of the Soc chip
     * @param socmodel          The model of the Soc chip
     * @param wifiBandsSupported The bands of wifi's supported by the device
     * @param exoPlayerVersion  ExoPlayer's version
     * @param activeESIM        Specifies if an eSIM is active
     * @param reducedLocationAccracy Specifies if the device is not able to provide us with precise location
     * @param deviceBoard       Device's Board data
     * @param deviceBrand       Device's Brand data
     * @param deviceId          Device's Id
     * @param deviceHost        Device's Host data
     * @param radioVersion      Device's Radio Version
     * @param targetSDK         The target SDK version
     * @param slicingSupported  Specifies if the network slicing is supported by the device's network
     * @param phoneType         The phone type (CDMA, GSM, etc.)
     * @param apiVersion        The version of the api
     * @return  The content values with the provided application's information
     */
    static ContentValues buildValues(String id, String dev_man, String dev_mod, String os, String App_v, int DB_v, long ults,
                                     long cdts, String devScrRes, long totDevMem, long totDevStorage, String packName,
                                     String buildVrs, String devLang, String countryLocale, String simSP, String mcc, String mnc, int isRooted,
                                     String installerName, int slotCount, String allSIM, long installTime,
                                     String userAgent, String dscHash, String chipset, int simState, int simServiceType,
                                     int simCarrierId, String simGroupLevelId, int simSpecificCarrierId, String simSpecificCarrierName,
                                     String apn, String tac, int supports6GHz, String socManufacturer, String socmodel, String wifiBandsSupported,
                                     String exoPlayerVersion, int activeESIM, int reducedLocationAccracy, String deviceBoard,
                                     String deviceBrand, String deviceId, String deviceHost, String radioVersion, String targetSDK,
                                     int slicingSupported, int phoneType, int apiVersion) {
        // Each key is a column name, and each value keeps its Java type (String, int or long) in
        // the ContentValues. A null String is put as is.
        ContentValues values = new ContentValues();
        values.put(UID_COLUMN, id);
        values.put(DEV_MAN_COLUMN, dev_man);
        values.put(DEV_MOD_COLUMN, dev_mod);
        values.put(OS_COLUMN, os);
        values.put(APP_VERSION_COLUMN, App_v);
        values.put(DB_VERSION_COLUMN, DB_v);
        values.put(UPLOAD_TIME_COLUMN, ults);
        values.put(CREATION_TIME_COLUMN, cdts);

        values.put(SCREEN_RES_COLUMN, devScrRes);
        values.put(TOTAL_MEMORY_COLUMN, totDevMem);
        values.put(TOTAL_STORAGE_COLUMN, totDevStorage);
        values.put(PACKAGE_NAME_COLUMN, packName);
        values.put(BUILD_VERSION_COLUMN, buildVrs);
        values.put(LANGUAGE_COLUMN, devLang);
        values.put(LOCALE_COLUMN, countryLocale);
        values.put(SIM_SP_COLUMN, simSP);
        values.put(MCC_COLUMN, mcc);
        values.put(MNC_COLUMN, mnc);

        // Yes/no facts such as rooted, 6 GHz support, active eSIM and slicing arrive as ints and
        // are stored as given, without being clamped to 0 or 1.
        values.put(ROOTED_COLUMN, isRooted);
        values.put(INSTALLER_COLUMN, installerName);
        values.put(SLOT_COUNT_COLUMN, slotCount);
        values.put(ALL_SIM_COLUMN, allSIM);
        values.put(INSTALL_TIME_COLUMN, installTime);
        values.put(USER_AGENT_COLUMN, userAgent);
        values.put(DSC_HASH_COLUMN, dscHash);
        values.put(CHIPSET_COLUMN, chipset);
        values.put(SIM_STATE_COLUMN, simState);
        values.put(SIM_SERVICE_TYPE_COLUMN, simServiceType);
        values.put(SIM_CARRIER_ID_COLUMN, simCarrierId);
        values.put(SIM_GROUP_LEVEL_ID_COLUMN, simGroupLevelId);
        values.put(SIM_SPECIFIC_CARRIER_ID_COLUMN, simSpecificCarrierId);
        values.put(SIM_SPECIFIC_CARRIER_NAME_COLUMN, simSpecificCarrierName);
        values.put(APN_COLUMN, apn);
        values.put(TAC_COLUMN, tac);
        // FLAG_COLUMN is always written as 1; no parameter controls it.
        values.put(FLAG_COLUMN, 1);
        values.put(SUPPORTS_6GHZ_COLUMN, supports6GHz);
        values.put(SOC_MANUFACTURER_COLUMN, socManufacturer);
        values.put(SOC_MODEL_COLUMN, socmodel);
        values.put(WIFI_BANDS_COLUMN, wifiBandsSupported);
        values.put(EXOPLAYER_VERSION_COLUMN, exoPlayerVersion);
        values.put(ACTIVE_ESIM_COLUMN, activeESIM);
        values.put(REDUCED_LOCATION_ACCURACY_COLUMN, reducedLocationAccracy);
        values.put(DEVICE_BOARD_COLUMN, deviceBoard);
        values.put(DEVICE_BRAND_COLUMN, deviceBrand);
        values.put(DEVICE_ID_COLUMN, deviceId);
        values.put(DEVICE_HOST_COLUMN, deviceHost);
        values.put(RADIO_VERSION_COLUMN, radioVersion);
        // targetSDK is stored as text, while apiVersion below is stored as an int.
        values.put(TARGET_SDK_COLUMN, targetSDK);
        values.put(SLICING_SUPPORTED_COLUMN, slicingSupported);
        values.put(PHONE_TYPE_COLUMN, phoneType);
        values.put(API_VERSION_COLUMN, apiVersion);

        return values;
    }

    /**
     * Updates the last upload timestamp on the DB's table
     *
     * @param value The value that will update the column
     */
    static boolean updateUploadTime(long value) {
        // Returns false only when no database is available or an exception is thrown. An empty
        // table counts as success.
        try {

            SQLiteDatabase database = FrameworkState.getDatabase();
            if (database == null) {
                return false;
            }

            int id = DatabaseUtilities.getLastId(database, TABLE_NAME);
            // No row exists, so there is nothing to update.
            if(id == 0) {
                return true;
            }

            ContentValues values = new ContentValues();
            values.put(UPLOAD_TIME_COLUMN, value);
            // Only the row holding the last id is updated; earlier rows keep their old upload
            // time. The id is an int, so it is concatenated straight into the WHERE clause.
            DatabaseHelper.performOperation(values, TABLE_NAME, LOG_TAG, ID_COLUMN + "='" + id + "'", DatabaseHelper.DbOperation.UPDATE, null, null);
            // Success!
            return true;
        } catch (Exception e) {
            // The time in the message is when the failure was logged, not the value passed in.
            Logger.error(LOG_TAG, "Error updating the Upload timestamp at: " + System.currentTimeMillis());
            Logger.error(LOG_TAG, "Error updating the Upload timestamp", e);
        }
        // something went wrong
        return false;
    }

    /**
     * Fetches the first device's information that is being inserted in the DB
     */
    static Bundle getFirstDeviceBundle() {
        // Only ten of the columns are returned, taken from the row with the lowest _id.
        String tableName = TABLE_NAME;

        // An empty table returns null before the database is fetched, the same result a missing
        // database, a failed query or an exception gives, so callers cannot tell these cases
        // apart.
        if (DatabaseOpener.isTableEmpty(tableName)) {
            return null;
        }

        Cursor c = null;

        try {

            SQLiteDatabase database = FrameworkState.getDatabase();
            if (database == null) {
                return null;
            }

            // Query the [_id] column of the db in increasing order. Limit the result to 1 id.
            // This query returns the row with the lowest _id.
            String selectQuery = "SELECT " + UID_COLUMN + ", " + OS_COLUMN + ", " +
                    TOTAL_STORAGE_COLUMN + ", " + BUILD_VERSION_COLUMN + ", " + LANGUAGE_COLUMN + ", " + LOCALE_COLUMN + ", " +
                    ALL_SIM_COLUMN + ", " + ROOTED_COLUMN + ", " + USER_AGENT_COLUMN + ", " + DSC_HASH_COLUMN +
                    " FROM " + tableName + " ORDER BY " + ID_COLUMN + " ASC LIMIT 1";
            // The query has no placeholders, so the selection-argument array is empty.
            c = database.rawQuery(selectQuery, new String[]{});
            if (c != null && c.moveToFirst()) {
                final Bundle deviceBundle = new Bundle();
                // Bundle keys are the column-name constants themselves, so readers must look
                // values up with the same constants. Every column read here is in the SELECT list,
                // so getColumnIndex finds each one.
                deviceBundle.putString(UID_COLUMN, c.getString(c.getColumnIndex(UID_COLUMN)));
                deviceBundle.putString(OS_COLUMN, c.getString(c.getColumnIndex(OS_COLUMN)));
                deviceBundle.putString(BUILD_VERSION_COLUMN, c.getString(c.getColumnIndex(BUILD_VERSION_COLUMN)));
                // Storage is read as a long and the rooted flag as an int, matching the types
                // buildValues writes. The other eight values are read as strings.
                deviceBundle.putLong(TOTAL_STORAGE_COLUMN, c.getLong(c.getColumnIndex(TOTAL_STORAGE_COLUMN)));
                deviceBundle.putString(LANGUAGE_COLUMN, c.getString(c.getColumnIndex(LANGUAGE_COLUMN)));
                deviceBundle.putString(LOCALE_COLUMN, c.getString(c.getColumnIndex(LOCALE_COLUMN)));
                deviceBundle.putString(ALL_SIM_COLUMN, c.getString(c.getColumnIndex(ALL_SIM_COLUMN)));
                deviceBundle.putInt(ROOTED_COLUMN, c.getInt(c.getColumnIndex(ROOTED_COLUMN)));
                deviceBundle.putString(USER_AGENT_COLUMN, c.getString(c.getColumnIndex(USER_AGENT_COLUMN)));
                deviceBundle.putString(DSC_HASH_COLUMN, c.getString(c.getColumnIndex(DSC_HASH_COLUMN)));
                return deviceBundle;
            }

        } catch (Exception ex) {
            Logger.error(LOG_TAG, "Error getting data from DB", ex);
        } finally {
            // Runs on every path, including the early return of the bundle, so the cursor is
            // always handed to closeCursor, even when it is null.
            DatabaseUtilities.closeCursor(c);
        }

        // Reached when the query yields no row or an exception was caught.
        return null;
    }
}
