/*
 * Records one detected network connection in the local database and then starts the follow-up
 * measurement for it. run() checks the database handle and the export and archive flags, enforces
 * table limits, drops repeat connections, inserts the record and settles on a connection id. It
 * then calls handleInsertResult(). On a successful insert, that method stores the connection's
 * details and a traffic-byte baseline in FrameworkState. In every case it posts a QoS or passive
 * test to the HandlerProvider handler.
 */
package com.calldorado.sdk.framework;

import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.os.Bundle;

import java.util.Locale;

public class ConnectionInsertTask implements Runnable {

    /**
     * Connection snapshot being inserted; read both on the thread running run() and later inside
     * the posted runnable.
     */
    private final ConnectionInfo connResult;
    private static final String TAG = "TNAT_DB_ConnInsert";

    ConnectionInsertTask(ConnectionInfo connResult) {
        this.connResult = connResult;
    }

    /**
     * result is the "Success" flag of the insert bundle, and connId is the id that run() settled
     * on, including its row-count fallback.
     */
    private void handleInsertResult(final ConnectionInfo connResult, boolean result,
                                    final int connId) {
        String log = "*** DB INSERT DONE: CONNECTION: FAIL ***";
        // Update FS parameters if insert passes
        if (result) {
            log = "*** DB INSERT DONE: CONNECTION: SUCCESS ***";

            // FrameworkState is only updated after a successful insert, so a failed insert leaves
            // the previous connection's details in place.
            FrameworkState.setConnectionType(connResult.getNetworkType().getRepNumber());
            FrameworkState.setLastConnSsid(connResult.getSsid());
            // MCC and MNC are joined with a pipe, for example MCC 310 and MNC 260 give "310|260";
            // a fixed locale keeps the text independent of device settings.
            FrameworkState.setLastConnMccMnc(String.format(Locale.ENGLISH,
                    "%s|%s",
                    connResult.getMcc(),
                    connResult.getMnc()));
            FrameworkState.setLastConnCid(connResult.getCid());
            FrameworkState.setLastConnLac(connResult.getLac());

            // Reads back the type just stored, so the branch below works from FrameworkState's
            // view of the rep number rather than from connResult.
            NetworkType networkType = FrameworkState.getConnectionType();
            try {
                // The baseline for Wi-Fi uses device-wide totals and for mobile uses mobile-only
                // counters. Any other type, or any exception from the counters, stores
                // QosDefaults.getMinSentinel() for both rx and tx.
                if (UtilityFunctions.isWifi(networkType)) {
                    FrameworkState.setInitialRxBytes(TrafficStats.getTotalRxBytes());
                    FrameworkState.setInitialTxBytes(TrafficStats.getTotalTxBytes());
                } else if (UtilityFunctions.isMobile(networkType)) {
                    FrameworkState.setInitialRxBytes(TrafficStats.getMobileRxBytes());
                    FrameworkState.setInitialTxBytes(TrafficStats.getMobileTxBytes());
                } else {
                    FrameworkState.setInitialRxBytes(QosDefaults.getMinSentinel());
                    FrameworkState.setInitialTxBytes(QosDefaults.getMinSentinel());
                }
            } catch (Exception e) {
                FrameworkState.setInitialRxBytes(QosDefaults.getMinSentinel());
                FrameworkState.setInitialTxBytes(QosDefaults.getMinSentinel());
            }
        }
        Logger.debug(TAG, log);

        // The follow-up test runs on the HandlerProvider handler instead of this thread, and it is
        // posted whether the insert succeeded or not.
        HandlerProvider.post(new Runnable() {
            @Override
            public void run() {
                // An initial connection triggers OnStart, or OnServiceStart when FrameworkState
                // says this is not an app start. Connection id 1 triggers only the archive or
                // export follow-ups. Any other id triggers a ConnectionChange test.
                if (connResult.isInitialConnection()) {
                    EventType et = EventType.OnStart;
                    if (!FrameworkState.isAppStart()) {
                        et = EventType.OnServiceStart;
                    }
                    //Run QOS TEST WITH EVENT TRIGGER
                    NatManager.startQosTest(et, connResult.getTimestamp());

                } else if(connId == 1){

                    // With connId 1 and neither flag set, nothing at all is posted.
                    if(connResult.isAfterArchive()) {

                        // Uses the current wall-clock time instead of the connection timestamp,
                        // then resets periodic QoS.
                        NatManager.insertPassiveTest(System.currentTimeMillis(), true, EventType.OnArchive, connId, null);

                        NatManager.resetPeriodicQos();


                    } else if(connResult.isAfterExport()) {
                        NatManager.startQosTest(EventType.OnExport, connResult.getTimestamp());
                    }


                } else {
                    NatManager.startQosTest(EventType.ConnectionChange,
                            connResult.getTimestamp());
                }
            }
        });
    }

    @Override
    public void run() {
        try {
            // Abort if the database handle is not available
            final SQLiteDatabase db = FrameworkState.getDatabase();
            // A null handle is only logged; the pending flag and the NAT session are left
            // untouched on this path.
            if (db != null) {
                String errorLog = "";
                // Get states of export and archive
                final boolean midExport = FrameworkState.isExportPending();
                final boolean midArchive = FrameworkState.isArchivePending();

                // Check that the database is not in the process of being exported or archived
                if (!midExport && !midArchive) {

                    // Enforce table limits on DB
                    final boolean exceedsLimits = DatabaseUtilities.enforceLimits(FrameworkState.getAppContext(), "TNData");
                    // When enforceLimits reports true, the new record is not inserted. The last
                    // slot's end time is updated, the pending flag is cleared and the NAT session
                    // is ended.
                    if (exceedsLimits) {
                        // Update the end time for the last recorded slot
                        DatabaseOpener.getSlotForTime(connResult.getStartTime());
                        FrameworkState.setConnectionEntryPending(false);
                        NatManager.endNatSession();
                        return;
                    }

                    Logger.debug(TAG, "*** DB INSERT - CONN data ***");
                    // Only non-initial connections are checked for duplicates; a repeat ends the
                    // NAT session and returns before any insert.
                    if (!connResult.isInitialConnection()) {
                        // Ignore repeat entries
                        if (!ConnectionTable.isNewConnection(connResult)) {
                            NatManager.endNatSession();
                            return;
                        }
                        // Update the end time for the last recorded slot
                        DatabaseOpener.getSlotForTime(connResult.getStartTime());
                    } else {
                        // Initial connections skip both the duplicate check and the end-time
                        // update of the previous slot.
                        NatManager.onInitialConnection();
                    }

                    // Insert new connection data
                    final Bundle bundle = InsertDataHelper.insertConnection(connResult);

                    // A "CONN_ID" of -1 means the helper supplied no id, so the row count of the
                    // connection table is used instead, with 0 mapped to 1. For example, an empty
                    // table gives 1 and 5 rows give 5.
                    int connectionID = bundle.getInt("CONN_ID");
                    if (connectionID == -1) {
                        connectionID = DatabaseUtilities.getRowCount(db, Constants.CONNECTION_TABLE);

                        if (connectionID == 0) {
                            connectionID = 1;
                        }
                    }
                    FrameworkState.setLastKnownConnectionId(connectionID);

                    //if there was a previous connection record, it means we just ended the connection
                    if (!connResult.isInitialConnection() && connectionID != 1) {
                        // The passive ConnectionEnd test is logged against the id just below the
                        // new one; it is skipped for id 1, where there is no earlier row.
                        NatManager.insertPassiveTest(connResult.getTimestamp(), true, EventType.ConnectionEnd, connectionID -1, null);

                    }
                    // The session is ended and the pending flag cleared before
                    // handleInsertResult() posts its follow-up test.
                    NatManager.endNatSession();
                    FrameworkState.setConnectionEntryPending(false);
                    // Handle logging for insert
                    handleInsertResult(connResult, bundle.getBoolean("Success", false), connectionID);

                } else {
                    // While an export or archive is in progress, the record is dropped rather than
                    // queued, and the pending flag is still cleared.
                    errorLog = "Mid export, not inserting CONNECTION record because of: "
                            + "midExport= " + midExport
                            + (" midArchive= " + midArchive);
                    FrameworkState.setConnectionEntryPending(false);
                    Logger.debug(TAG, errorLog);
                    NatManager.endNatSession();
                }
            } else {
                Logger.debug(TAG, "DB instance null. DB insert aborted.");
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, and the pending flag is not cleared on this
            // path.
            Logger.error(TAG, "Error during DB Insert.", e);
        }
    }
}
