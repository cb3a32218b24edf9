/*
 * Runs one export of the collected measurement database and reports the outcome by broadcast. run
 * passes a token-refresh check and a need-to-export gate, closes or identifies the last connection
 * record, exports files through DatabaseExporter and may clear the database. It then updates
 * export-time and failure preferences and reschedules the export timer after a recovery or a
 * connectivity failure. Every exit except a missing database after export ends with
 * sendResultBroadcast, and once the export-pending flag is set, every later path clears it.
 */
package com.calldorado.sdk.framework;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;

/**
 *  A Runnable that runs the actual export.
 */
class ExportRunnable implements Runnable {

    private static final String TAG = "TNAT_SDK_ExportHelper";

    /**
     * Bundle keys read from the exporter's result; a missing key reads as false.
     */
    static final String EXPORT_RESULT_FLAG = "Export_Result_Flag";
    private static final String CONNECTIVITY_ISSUE_FLAG = "CONNECTIVITY_ISSUE_Flag";
    static final String DB_CLEAR_REQUEST_FLAG = "DB_CLEAR_REQUEST_Flag";

    /**
     * All three go to NatManager.isBackgroundExportNeeded; fromStart is also echoed in the
     * broadcast and, when true, skips the ExportStart record and the failure handling.
     */
    private boolean forced;
    private boolean fromStart;
    private boolean isFirstTimer;

    protected ExportRunnable(boolean forced, boolean fromStart, boolean isFirstTimer) {
        this.forced = forced;
        this.fromStart = fromStart;
        this.isFirstTimer = isFirstTimer;
    }

    /**
     * Packs the outcome into one intent, with fromStart under the restart-collection key and the
     * database-clear flag under the insert-connection key, then sends it through
     * BroadcastDispatcher.
     */
    static void sendResultBroadcast(boolean exportSuccess, boolean fromStart, boolean useNewDbFile) {
        Intent intent = new Intent();
        Intent broadcast = intent;

        broadcast.setAction(BroadcastKeys.exportCompleteAction());
        broadcast.putExtra(BroadcastKeys.exportSuccessKey(), exportSuccess);
        broadcast.putExtra(BroadcastKeys.restartCollectionKey(), fromStart);
        broadcast.putExtra(BroadcastKeys.insertConnectionKey(), useNewDbFile);

        BroadcastDispatcher dispatcher = BroadcastDispatcher.getInstance(FrameworkState.getAppContext());
        Intent broadcastCopy = broadcast;
        dispatcher.sendBroadcast(broadcastCopy);
    }

    @Override
    public void run() {

        try {

            // A true result aborts before anything is marked pending, so only a failure broadcast
            // is needed.
            if (TokenChecker.refreshDkIfExpired(FrameworkState.getAppContext())) {
                sendResultBroadcast(false, fromStart, false);
                return;
            }
            long currentTimestamp;
            long nowTimestamp;
            boolean isDbEmpty;
            SQLiteDatabase database;
            boolean exportSuccess;
            boolean useNewDbFile;
            boolean isConnectivityIssue;

            if (!NatManager.isBackgroundExportNeeded(forced, fromStart, isFirstTimer)) {
                sendResultBroadcast(false, fromStart, false);
                return;
            }

            // Marked pending before the database is touched; the abort, success, failure and
            // exception paths below all clear it.
            FrameworkState.setExportPending(true);
            NatManager.beginNatSession();

            Measurement.setExporting(true);

             isDbEmpty = DatabaseOpener.isTableEmpty(Constants.CONNECTION_TABLE);
            final long timeMillis = System.currentTimeMillis();
            currentTimestamp = UtilityFunctions.toEpochSeconds(timeMillis);

            if (!isDbEmpty) {

                int currentConnectionId;
                // An open last connection is closed at the current time in seconds; a min-sentinel
                // id means that update failed, and the export aborts with pending cleared.
                if (ConnectionTable.isLastConnectionOpen()) {
                    currentConnectionId = ConnectionTable.updateEndTime(currentTimestamp);
                    if (currentConnectionId == QosDefaults.getMinSentinel()) {
                        FrameworkState.setExportPending(false);
                        sendResultBroadcast(false, fromStart, false);
                        return;
                    }
                } else {
                    currentConnectionId = ConnectionTable.getLastConnectionId();
                }

                // Only a running SDK outside a start-triggered export records an ExportStart
                // passive test on the current connection.
                if (!fromStart) {
                    if (SdkStatus.isRunning()) {
                        NatManager.insertPassiveTest(timeMillis, true,
                                EventType.ExportStart, currentConnectionId, null);
                    }
                }

                DatabaseOpener.isWithinRetention(UtilityFunctions.toEpochSeconds(System.currentTimeMillis()));
                // On API levels above 27 the database is closed before the files are exported.
                if(Build.VERSION.SDK_INT > 27) {
                    Logger.info("TNAT_SDK_ExportHelper", "CLOSING DB FOR EXPORT AT: " + System.currentTimeMillis());
                   FrameworkState.getDatabase().close();
                }
            }
            // Cleanup-pending stays true in preferences for the whole export and is reset only
            // after the exporter returns.
            PreferenceStore2.setDbCleanupPending(FrameworkState.getAppContext(), true);

            long lastExportTime = PreferenceStore2.getLastExportTime(FrameworkState.getAppContext());
            // Stored in milliseconds and converted to seconds for the exporter.
            lastExportTime = UtilityFunctions.toEpochSeconds(lastExportTime);

            Bundle result = DatabaseExporter.exportFiles(FrameworkState.getAppContext(), "TNData", FrameworkState.getDeploymentToken(),
                    isDbEmpty, lastExportTime);

            exportSuccess = result.getBoolean(EXPORT_RESULT_FLAG, false);
            isConnectivityIssue = result.getBoolean(CONNECTIVITY_ISSUE_FLAG, false);
            useNewDbFile = result.getBoolean(DB_CLEAR_REQUEST_FLAG, false);

            database = FrameworkState.getDatabase();
            // When the exporter asks for a fresh database it is cleared, and the handle is read
            // again from FrameworkState afterwards.
            if (useNewDbFile && database != null) {
                DatabaseUtilities.clearDatabase(database, true);
                database = FrameworkState.getDatabase();
            }

            PreferenceStore2.setDbCleanupPending(FrameworkState.getAppContext(), false);
            FrameworkState.setExportPending(false);

            nowTimestamp = System.currentTimeMillis();
            long nowRounded = UtilityFunctions.toEpochSeconds(nowTimestamp);

            // Without a database this returns with no result broadcast.
            if (database == null) {
                return;
            }

            NatManager.collectDeviceInfoIfNeeded(nowRounded);

            if (exportSuccess) {
                // Stored in milliseconds, matching the conversion applied when it is read back for
                // the next export.
                PreferenceStore2.setLastExportTime(FrameworkState.getAppContext(), nowTimestamp); // Mark last successful Export Time (prefs)
                DatabaseUtilities.setSoftLimitWarned(false);

                // After a success that follows a failure, the failure flag is swapped for a
                // first-success flag and the export timer is rescheduled.
                if (PreferenceStore2.isLastExportFailed(FrameworkState.getAppContext())) {
                    PreferenceStore2.setLastExportFailed(FrameworkState.getAppContext(), false);
                    PreferenceStore2.setFirstSuccessExportAfterFail(FrameworkState.getAppContext(), true);
                    NatManager.scheduleExportTimer(true, false);
                } else {
                    PreferenceStore2.setFirstSuccessExportAfterFail(FrameworkState.getAppContext(), false);
                }

            } else {
                // Applies only when the SDK is running and the export was not start-triggered: the
                // last connection is reopened if the table had rows, and a connectivity issue
                // reschedules the timer and records the failure for the next success.
                if (SdkStatus.isRunning() && !fromStart) {
                    if (!isDbEmpty) {
                        ConnectionTable.reopenLastConnection();
                    }

                    if (isConnectivityIssue) {
                        NatManager.scheduleExportTimer(true, false);
                        PreferenceStore2.setLastExportFailed(FrameworkState.getAppContext(), true);
                    }
                }

                Logger.debug(TAG, "Export failed! Conn issue: " + isConnectivityIssue);
            }

            sendResultBroadcast(exportSuccess, fromStart, useNewDbFile);

        } catch (Exception e) {
            // Any exception clears the pending flag and reports failure with fromStart preserved.
            Logger.error(TAG, "Exception in ExportRunnable.", e);
            FrameworkState.setExportPending(false);
            sendResultBroadcast(false, fromStart, false);
        }
    }
}
