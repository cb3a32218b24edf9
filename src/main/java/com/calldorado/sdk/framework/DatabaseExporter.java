package com.calldorado.sdk.framework;

import android.content.Context;
import android.os.Bundle;

import java.io.File;

/**
 * Archives the database into the export zip and uploads the zip. The result bundle tells
 * ExportRunnable whether the upload succeeded, whether it failed for want of a connection, and
 * whether the database may now be cleared.
 */
class DatabaseExporter {
    private static final String TAG = "TNAT_SDK_DbExporter";

    static Bundle exportFiles(Context context, String dbName, String deploymentKey, boolean isDbEmpty, long lastExportSeconds) {
        Bundle result = new Bundle();
        result.putBoolean("Export_Result_Flag", false);
        result.putBoolean("CONNECTIVITY_ISSUE_Flag", false);
        result.putBoolean("DB_CLEAR_REQUEST_Flag", false);

        // An empty database adds nothing; an archive left by an earlier failed upload is still sent.
        if (!isDbEmpty && !UtilityFunctions.archiveDatabase(context, dbName, lastExportSeconds)) {
            Logger.error(TAG, "Archiving " + dbName + " failed");
            return result;
        }
        File zip = new File(context.getFilesDir(), UtilityFunctions.TEMP_ZIP_NAME);
        if (!zip.exists()) {
            return result;
        }
        if (!Uploader.uploadFile(context, deploymentKey, dbName, zip, true)) {
            result.putBoolean("CONNECTIVITY_ISSUE_Flag", true);
            return result;
        }
        // The hash lets the next archive see that this zip was already sent, should it survive its
        // removal here; a zip still present counts as data to export (isBackgroundExportNeeded).
        UtilityFunctions.setExportHash(context, FileHasher.hashFileChecksum(zip));
        if (!zip.delete()) {
            Logger.warning(TAG, "Could not delete the sent " + zip.getName());
        }
        result.putBoolean("Export_Result_Flag", true);
        result.putBoolean("DB_CLEAR_REQUEST_Flag", !isDbEmpty);
        return result;
    }
}
