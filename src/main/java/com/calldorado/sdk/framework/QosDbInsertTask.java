/*
 * Writes one device-state QoS sample to the database and then announces it through a local
 * broadcast. run needs a database instance, and it holds the sample back while an export or
 * archive is pending; a sample triggered by the export start event is exempt from the export check
 * only. A held-back sample ends the NAT session instead of being stored. Before the insert, a
 * completed download throughput test on a mobile connection with a known radio type gets recent
 * throughput history and the throttle settings attached.
 */
package com.calldorado.sdk.framework;

import android.content.Intent;

import java.util.Locale;

public class QosDbInsertTask implements Runnable {

    private static final String TAG = "TNAT_DB_QOSInsert";
    /**
     * run changes this object's throttling fields before it is inserted, and the broadcast then
     * reads the same object.
     */
    private final DeviceStateSample qosResult;

    QosDbInsertTask(DeviceStateSample qosResult) {
        this.qosResult = qosResult;
    }

    @Override
    public void run() {
        try {
            // With no database the task only logs: there is no insert, no broadcast and no NAT
            // session end.
            if (FrameworkState.getDatabase() != null) {
                // If dbExport task is running, don't insert the qos test result
                boolean isMidExport = FrameworkState.isExportPending();
                // Same for dbArchive task
                boolean isMidArchive = FrameworkState.isArchivePending();

                // A record for the export start event is not held back by a running export.
                if (qosResult.getTestTrigger() == EventType.ExportStart.getRepNumber()) {
                    isMidExport = false;
                }

                if (!isMidExport && !isMidArchive) {

                    // Add throughput history for completed tests on mobile networks.
                    if (FrameworkState.getConfig().throughputHistoryEnabled && qosResult.getThroughputResult().getDownloadTPStatus() == (TestStatus.COMPLETED).getRepNumber()) {
                        // Index 0 is read as the network type and index 1 as the radio network
                        // type. The radio type and the sample's NR state then select the history
                        // rows.
                        int[] connectionInfo = ConnectionTable.getLastConnectionTypes(qosResult.getConnectionId());

                        if (UtilityFunctions.isMobile(NetworkType.fromRepNumber(connectionInfo[0])) &&
                                connectionInfo[1] > RadioNetworkType.UNKNOWN.getRepNumber()) {

                            qosResult.setThrottlingDetectionHistoricals(ThrottlingHistoricals.getRecentTpHistoricals(connectionInfo[1], qosResult.getNrState()));
                            // Five settings in fixed order. For example, counts 3 and 5,
                            // thresholds 10 and 20 and a 60000 ms window give "[3,5,10,20,60000]".
                            // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
                            String formattedLinkParams = String.format(Locale.ENGLISH, "[%d,%d,%d,%d,%d]",
                                    FrameworkState.getConfig().throttleWindowCount,
                                    FrameworkState.getConfig().throttleMinSamples,
                                    FrameworkState.getConfig().throttleLowThreshold,
                                    FrameworkState.getConfig().throttleHighThreshold,
                                    FrameworkState.getConfig().throttleWindowMillis
                            );
                            qosResult.setThrottlingDetectionConfig(formattedLinkParams);
                        }
                    }
                    Logger.debug(TAG, "*** DB INSERT - QOS data for:" + qosResult.getTestTrigger() + "***");
                    // The outcome is only logged, so the broadcast below goes out whether or not
                    // the write succeeded.
                    boolean qosWriteSuccess = InsertDataHelper.insertQosRow(qosResult);
                    Logger.debug(TAG, "*** DB INSERT DONE: QOS: " + ((qosWriteSuccess == true) ? "SUCCESS" : "FAIL") + " ***");
                    broadcastQosResult(
                            qosResult.getQosStartTime(),
                            qosResult.getQosEndTime(),
                            qosResult.getThroughputResult().isDownloadTpPerformed(),
                            qosResult.isSuccess()
                    );

                } else {
                    Logger.debug(TAG, "Mid export, not inserting QOS record because of: midExport= " + isMidExport
                            + " midArchive= " + isMidArchive);

                    // This task stores nothing for a held-back sample and sends no broadcast.
                    NatManager.endNatSession();

                }
            } else {
                Logger.debug(TAG, "DB instance null. DB insert aborted.");
            }
        } catch (Exception e) {
            Logger.error(TAG, "Error during DB Insert.", e);
        }
    }

    /**
     * Receivers must read the same QosDefaults keys on the getNatCode1 action: ttqos_2 holds the
     * start time, ttqos_3 the end time, ttqos_1 the throughput-test flag and ttqos_5 the pass
     * flag.
     */
    static void broadcastQosResult(long startTime,
                                  long endTime,
                                  boolean throughputTestOccurred,
                                  boolean testPassed) {
        Logger.debug(TAG, "broadcast new QOS data ");
        Intent broadcast = new Intent();
        broadcast.setAction(QosDefaults.getNatCode1());
        broadcast.putExtra(QosDefaults.getTtqosKey2(), startTime);
        broadcast.putExtra(QosDefaults.getTtqosKey3(), endTime);
        broadcast.putExtra(QosDefaults.getTtqosKey1(), throughputTestOccurred);
        broadcast.putExtra(QosDefaults.getTtqosKey5(), testPassed);
        BroadcastDispatcher.getInstance(FrameworkState.getAppContext()).sendBroadcast(broadcast);
    }


}
