package com.calldorado.sdk.framework;

import android.os.Bundle;

/**
 * Stores the rows of one Wi-Fi scan (the bundle WifiScanReceiver builds) on the database executor.
 */
final class WifiInsertTask implements Runnable {
    private static final String logTag = "TNAT_DB_WifiInsert";
    private final Bundle scanBundle;

    WifiInsertTask(Bundle scanBundle) {
        this.scanBundle = scanBundle;
    }

    @Override
    public void run() {
        try {
            Logger.debug(logTag, "*** DB INSERT - WIFI scan data ***");
            InsertDataHelper.insertWifiScans(scanBundle);
        } catch (Exception e) {
            Logger.error(logTag, "Error inserting Wi-Fi scan", e);
        }
    }
}
