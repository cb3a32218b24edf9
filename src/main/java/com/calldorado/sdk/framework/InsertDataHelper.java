package com.calldorado.sdk.framework;

import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that write device, connection, QOS, video and Wi-Fi scan rows through
 * DatabaseHelper. Inserts treat -1 and -2 from performOperation as failure, -2 being a DB version
 * mismatch.
 */
class InsertDataHelper {

    /**
     * Thread lock object for QOS
     */
    private final static Object qosLock = new Object();
    /**
     * Thread lock object for QOS validation
     */
    private final static Object qosValidateLock = new Object();
    /**
     * Thread lock object for Connections table
     */
    private final static Object connLock = new Object();
    private static final String TAG = "InsertDataHelper";

    /**
     * Inserts a new device row in the Device DB table
     *
     * @param deviceUUID identifier of the device
     * @return boolean success
     */
    static boolean insertDevice(String deviceUUID, long timestamp) {
        Logger.debug("InsertDataHelper", "*** Requesting DEVICE Insertion ***");
        boolean bDbInserted = false;
        // Set before any DB work, so the creation date is recorded even if the insert fails.
        FrameworkState.setDeviceTableCreationDate(timestamp);

        String osVersion = DataSender.getOsVersion();
        String buildNumber = DataSender.getBuildId();

        String appVersion = DatabaseConfig.getSdkVersion();
        int appVersionCode = DatabaseConfig.getDbVersion();

        String resolution = UtilityFunctions.getScreenResolution(FrameworkState.getAppContext());

        long totalMemory = 0;
        long totalStorage = 0;
        String packageName = "";
        String appversionName = "";
        // One failure resets all four values to 0 or empty, even those already read.
        try {
            totalMemory = getMemoryTotal(FrameworkState.getAppContext());
            totalStorage = DeviceMetrics.getStorageSizes(FrameworkState.getAppContext())[0];
            packageName = HostAppInfo.getHostPackageName(FrameworkState.getAppContext());
            appversionName = HostAppInfo.getHostAppVersion(FrameworkState.getAppContext());
        } catch (Exception e) {
            Logger.error(TAG, "Error getting Dev memory or host app info.", e);
            totalMemory = 0;
            totalStorage = 0;
            packageName = "";
            appversionName = "";
        }

        SimConfig simConfig = SimStore.getDataSimConfig(FrameworkState.getAppContext());
        int slotIndex = DataSender.getSimSlotIndex(FrameworkState.getAppContext());
        String carrier = DataSender.getSimSpecificCarrier(FrameworkState.getAppContext());
        int simSlotCount = PreferenceStore.getSimSlotCount(FrameworkState.getAppContext());
        String iccId = SimStore.getStoredDeviceSignature(FrameworkState.getAppContext());
        long sdkTimestamp = PreferenceStore2.getSdkTimestamp(FrameworkState.getAppContext());
        String uuid = DataSender.getDeviceUuid();
        String appKey = FrameworkState.getConfig().dscHashKey;
        String deviceId = PreferenceStore.getStoredDeviceId(FrameworkState.getAppContext());
        String displayMnc = DataSender.getSimMnc(FrameworkState.getAppContext());
        WifiManagerHelper wf = WifiManagerHelper.getInstance(FrameworkState.getAppContext());
        int wifiVendorId = DataSender.getWifiVendorId(wf);
        String SOC_MANUFACTURER = QosDefaults.getHalfMinSentinelText();
        String SOC_MODEL = QosDefaults.getHalfMinSentinelText();
        int SDK_INT = Build.VERSION.SDK_INT;
        // Build.SOC_MANUFACTURER and SOC_MODEL exist from API 31. Older devices keep the half-min
        // sentinel text.
        if (SDK_INT > Build.VERSION_CODES.R) {
            SOC_MANUFACTURER = Build.SOC_MANUFACTURER;
            SOC_MODEL = Build.SOC_MODEL;
        }

        String wifiChipsetName = DataSender.getWifiChipsetName(wf);
        String exoPlayerVersion = UtilityFunctions.getExoPlayerVersion();

        int simCount = DataSender.getSimCount(FrameworkState.getAppContext());
        int isRooted = DataSender.getRootedFlag(FrameworkState.getAppContext());
        int[] locationPermissions = UtilityFunctions.getLocationPermissionStates();
        String board_name = DataSender.getBuildProperty("BOARD");
        String brand_name = DataSender.getBuildProperty("BRAND");
        String hardware_id = DataSender.getBuildProperty("HARDWARE_ID");
        String build_host = DataSender.getBuildProperty("HOST");
        String cpuAbi = DataSender.getCpuAbi();
        String target_sdk = String.valueOf(UtilityFunctions.getTargetSdk(FrameworkState.getAppContext()));
        int screenWidth = DataSender.getScreenWidth();
        int screenHeight = DataSender.getScreenHeight();

        try {

            ContentValues deviceValues = DeviceTable.buildValues(deviceUUID,
                    Build.MANUFACTURER,
                    Build.MODEL,
                    DataSender.getDeviceType(),
                    appVersion,
                    appVersionCode,
                    timestamp,
                    timestamp,//updatedTs
                    resolution,
                    totalMemory,
                    totalStorage,
                    packageName,
                    buildNumber,
                    DataSender.getTd16(),
                    DataSender.getTd17(),
                    simConfig.getServiceProvider(),
                    simConfig.getMcc(),
                    simConfig.getMnc(),
                    isRooted,
                    UtilityFunctions.getInstallerPackageName(FrameworkState.getAppContext()),
                    simSlotCount,
                    iccId,
                    sdkTimestamp,
                    DataSender.getDefaultUserAgent(),
                    appKey,
                    hardware_id,
                    simConfig.getSimState(),
                    simConfig.getServiceType(),
                    simConfig.getCarrierId(),
                    simConfig.getGroupIdLevel1(),
                    simConfig.getSpecificCarrierId(),
                    simConfig.getCarrierIdName(),
                    simConfig.getApn(),
                    displayMnc,
                    wifiVendorId,
                    SOC_MANUFACTURER,
                    SOC_MODEL,
                    wifiChipsetName,
                    exoPlayerVersion,
                    simCount,
                    UtilityFunctions.getLocationPrecision(locationPermissions[0], locationPermissions[1]),
                    board_name,
                    brand_name,
                    deviceId,
                    build_host,
                    cpuAbi,
                    target_sdk,
                    screenWidth,
                    screenHeight,
                    SDK_INT);

            // -1 is a failed insert and -2 a DB version mismatch; any other value counts as
            // success.
            long newDkId = DatabaseHelper.performOperation(deviceValues, DeviceTable.TABLE_NAME,
                    "TNAT_DBTABLE_Device", null,
                    DatabaseHelper.DbOperation.INSERT, null, null);
            if (newDkId == -1) {
                Logger.warning(TAG, "*** DB INSERT DONE: FAILED ***");
            } else if (newDkId == -2) {
                Logger.error(TAG, "*** DB INSERT DONE: FAILED  DB UPGRADE***", "VERSION MISMATCH");
            } else {
                bDbInserted = true;
                Logger.debug(TAG, "*** DB INSERT DONE: SUCCESS ***");
            }

        } catch (Exception e) {
            Logger.error(TAG, "*** DB INSERT DONE: #2 :FAILED ***", e);
        }

        return bDbInserted;

    }

    /**
     * Schedules the insertion of a connection row on the DB executor
     *
     * @param connection the connection object to be inserted
     * @return True if the insertion was scheduled
     */
    static boolean insertConnectionResult(ConnectionInfo connection) {
        // Returns whether the task was queued, not whether the row was stored.
        return executeInsert(new ConnectionInsertTask(connection));

    }

    /**
     * Inserts a record into the connection table in the database
     *
     * @param connection the connection object to be inserted
     * @return (Bundle) Main "connection id" key value in bundle is of type int
     */
    static Bundle insertConnection(ConnectionInfo connection) {

        // Serializes connection inserts across threads.
        synchronized (connLock) {

            Bundle bundle = new Bundle();
            boolean bDbInserted = false;
            int connId = -1;

            try {
                // CONN_ID carries the new row id, or -1/-2 on failure. It stays -1 when an
                // exception is thrown.
                connId = (int) DatabaseHelper.performOperation(
                        ConnectionTable.toContentValues(connection),
                        ConnectionTable.CONNECTION_TABLE_NAME,
                        "CTable", null,
                        DatabaseHelper.DbOperation.INSERT, null, null);

                if (connId == -1 || connId == -2) {
                    if (connId == -2) {
                        Logger.error(TAG, "*** DB INSERT DONE: FAILED  DB UPGRADE***",
                                "VERSION MISMATCH");
                    }
                } else {
                    bDbInserted = true;
                }

            } catch (Exception e) {
                Logger.error(TAG, "Could not insert Connection DB items", e);
            }

            // The bundle always holds both keys, even on failure.
            bundle.putBoolean("Success", bDbInserted);
            bundle.putInt("CONN_ID", connId);
            return bundle;
        }
    }

    /**
     * Inserts a new row in the QOS table depending on the data received from
     * the input object, cellinfo and serviceState.
     *
     * @param result       the sampled QOS object with device and network state
     * @param cellInfoList cellinfo list
     * @param serviceState service state used for the NR cell info
     * @return boolean success
     */
    static boolean insertQos(DeviceStateSample result, List<CellInfo> cellInfoList, NrStateTracker serviceState) {
        // This lock is still held when insertQosRow takes qosValidateLock, so the order is
        // qosLock, then qosValidateLock. Any code that needs both must take them in that order to
        // avoid a deadlock.
        synchronized (qosLock) {

            // Samples from ConnectionEnd, ExportStart and OnStop bypass the limit check. Every
            // other event is processed only when enforceLimits returns false for "TNData". A
            // sample that fails this gate is left unmodified and the method returns false.
            if (result.getTestTrigger() == EventType.ConnectionEnd.getRepNumber()
                    || result.getTestTrigger() == EventType.ExportStart.getRepNumber() || result.getTestTrigger() == EventType.OnStop.getRepNumber()
                    || !DatabaseUtilities.enforceLimits(FrameworkState.getAppContext(), "TNData")) {
                // Every signal field starts at the half-min sentinel, and a field never copied
                // from the sample is stored with that value.
                int rssi = QosDefaults.getHalfMinSentinel();
                int rxLinkSpeed = QosDefaults.getHalfMinSentinel();
                int txLinkSpeed = QosDefaults.getHalfMinSentinel();
                int ecio = QosDefaults.getHalfMinSentinel();
                int gsmBer = QosDefaults.getHalfMinSentinel();
                int rsrp = QosDefaults.getHalfMinSentinel();
                int ecno = QosDefaults.getHalfMinSentinel();
                int rscp = QosDefaults.getHalfMinSentinel();
                int evdoSnr = QosDefaults.getHalfMinSentinel();
                int rsrq = QosDefaults.getHalfMinSentinel();
                int ssRsrq = QosDefaults.getHalfMinSentinel();
                int ta = QosDefaults.getHalfMinSentinel();
                int asu = QosDefaults.getHalfMinSentinel();
                int level = QosDefaults.getHalfMinSentinel();
                int csiRsrp = QosDefaults.getHalfMinSentinel();
                int nrRsrq = QosDefaults.getHalfMinSentinel();
                int csiSinr = QosDefaults.getHalfMinSentinel();
                int nrRsrp = QosDefaults.getHalfMinSentinel();
                int rssnr = QosDefaults.getHalfMinSentinel();
                int ssSinr = QosDefaults.getHalfMinSentinel();
                int cqi = QosDefaults.getHalfMinSentinel();
                String signalRaw = QosDefaults.getHalfMinSentinelText();
                boolean bDbInserted = false;

                try {
                    Bundle deviceMemoryBundle = DeviceMetrics.getDeviceMemoryBundle(FrameworkState.getAppContext());
                    Bundle batteryInfo = DeviceMetrics.getBatteryInfo(FrameworkState.getAppContext());
                    // ConnectionEnd samples keep their signal fields as received. For other
                    // events, the values chosen below are written back into the sample.
                    if (result.getTestTrigger() != EventType.ConnectionEnd.getRepNumber()) {
                        rssi = result.getSignalStrength().getRssi();
                        rxLinkSpeed = result.getSignalStrength().getRxLinkSpeed();
                        txLinkSpeed = result.getSignalStrength().getTxLinkSpeed();
                        signalRaw = result.getSignalStrength().getSignalRaw();
                        boolean fetched = false;
                        // On Wi-Fi, a sample with rssi but no rxLinkSpeed gets rssi and both
                        // link speeds set to the min sentinel. The per-field signal values stay at the
                        // half-min sentinel.
                        if (UtilityFunctions.isWifi(FrameworkState.getConnectionType())) {
                            if (rxLinkSpeed == QosDefaults.getHalfMinSentinel()) {
                                if (rssi != QosDefaults.getHalfMinSentinel()) {
                                    rssi = QosDefaults.getMinSentinel();
                                    rxLinkSpeed = QosDefaults.getMinSentinel();
                                    txLinkSpeed = QosDefaults.getMinSentinel();
                                    fetched = true;
                                }
                            }
                        }
                        if (!fetched) {
                            // Per-field values are copied only on WIFI or WIFI_ROAMING, or when
                            // rxLinkSpeed is missing. Otherwise rssi becomes the min
                            // sentinel, both link speeds the half-min sentinel, and all per-field values
                            // stay at the half-min sentinel.
                            if (FrameworkState.getConnectionType() == NetworkType.WIFI
                                    || FrameworkState.getConnectionType() == NetworkType.WIFI_ROAMING
                                    || rxLinkSpeed == QosDefaults.getHalfMinSentinel()) {
                                ecio = result.getSignalStrength().getEcio();
                                gsmBer = result.getSignalStrength().getGsmBer();
                                rsrp = result.getSignalStrength().getRsrp();
                                ecno = result.getSignalStrength().getEcno();
                                rscp = result.getSignalStrength().getRscp();
                                evdoSnr = result.getSignalStrength().getEvdoSnr();
                                rsrq = result.getSignalStrength().getRsrq();
                                ssRsrq = result.getSignalStrength().getSsRsrq();
                                ta = result.getSignalStrength().getTa();
                                asu = result.getSignalStrength().getAsu();
                                level = result.getSignalStrength().getLevel();
                                csiRsrp = result.getSignalStrength().getCsiRsrp();
                                nrRsrq = result.getSignalStrength().getNrRsrq();
                                csiSinr = result.getSignalStrength().getCsiSinr();
                                nrRsrp = result.getSignalStrength().getNrRsrp();
                                rssnr = result.getSignalStrength().getRssnr();
                                ssSinr = result.getSignalStrength().getSsSinr();
                                cqi = result.getSignalStrength().getCqi();
                            } else {
                                rssi = QosDefaults.getMinSentinel();
                                rxLinkSpeed = QosDefaults.getHalfMinSentinel();
                                txLinkSpeed = QosDefaults.getHalfMinSentinel();
                            }
                        }
                        // Written back so the sample carries the values chosen above, sentinels
                        // included.
                        result.getSignalStrength().setRxLinkSpeed(rxLinkSpeed);
                        result.getSignalStrength().setTxLinkSpeed(txLinkSpeed);
                        result.getSignalStrength().setRssi(rssi);
                        result.getSignalStrength().setEcio(ecio);
                        result.getSignalStrength().setGsmBer(gsmBer);
                        result.getSignalStrength().setRsrp(rsrp);
                        result.getSignalStrength().setEcno(ecno);
                        result.getSignalStrength().setRscp(rscp);
                        result.getSignalStrength().setEvdoSnr(evdoSnr);
                        result.getSignalStrength().setRsrq(rsrq);
                        result.getSignalStrength().setSsRsrq(ssRsrq);
                        result.getSignalStrength().setAsu(asu);
                        result.getSignalStrength().setLevel(level);
                        result.getSignalStrength().setSignalRaw(signalRaw);
                        result.getSignalStrength().setCsiRsrp(csiRsrp);
                        result.getSignalStrength().setNrRsrq(nrRsrq);
                        result.getSignalStrength().setCsiSinr(csiSinr);
                        result.getSignalStrength().setNrRsrp(nrRsrp);
                        result.getSignalStrength().setRssnr(rssnr);
                        result.getSignalStrength().setSsSinr(ssSinr);
                        result.getSignalStrength().setTa(ta);
                        result.getSignalStrength().setCqi(cqi);
                    }
                    result.setFreeMemory(deviceMemoryBundle.getLong("MEMORY_FREE"));
                    // Index 1 of the storage sizes is used as free storage; device insertion uses
                    // index 0 as total.
                    result.setFreeStorage(DeviceMetrics.getStorageSizes(FrameworkState.getAppContext())[1]);
                    // A missing level falls back to the min sentinel, and a missing state to
                    // Unknown.
                    result.setBatteryLevel(batteryInfo.getDouble("BATTERY_LEVEL", QosDefaults.getMinSentinel()));
                    result.setBatteryState(batteryInfo.getInt("BATTERY_STATE", DeviceBatteryState.TUDeviceBatteryStateUnknown.getCode()));
                    result.setTotalCellQuota(FrameworkState.getConfig().cellMonthlyQuota);
                    result.setRemainingCellQuota(QuotaManager.getRemainingQuota(FrameworkState.getAppContext(), FrameworkState.getConfig().cellMonthlyQuota, "CurrentMonthlyCellUsage"));
                    result.setQuotaStartTime(UtilityFunctions.roundToMinuteSeconds(QuotaManager.getStartTime(FrameworkState.getAppContext(), "MonthlyCellQuotaStartTime")));
                    result.setTotalWifiQuota(FrameworkState.getConfig().wifiMonthlyQuota);
                    result.setRemainingWifiQuota(QuotaManager.getRemainingQuota(FrameworkState.getAppContext(), FrameworkState.getConfig().wifiMonthlyQuota, "w_limit_0"));
                    result.setCpuLoad(FrameworkState.getCpuUsage());
                    result.setAppStandByBucket(DataSender.getAppStandByBucket(FrameworkState.getAppContext()));
                    result.setTimeSinceLastAppState(AppBackgroundCheck.timeSinceStart(FrameworkState.getAppContext(), result.getQosStartTime()));
                    result.setLastConfigTimestamp(UtilityFunctions.toEpochSeconds(UtilityFunctions.getLastUpdateTime()));
                    result.setLastDKCheckTimestamp(TokenChecker.getDkLastCheckTime(FrameworkState.getAppContext()));
                    // There is no default here, so a missing temperature is stored as 0. Battery
                    // level and state fall back to sentinels instead.
                    result.setBatteryTemperature(batteryInfo.getInt("BATTERY_TEMPERATURE"));
                    result.setLocationArray(DeviceInfo.getLocationArray());
                    result.setLocationAge(DeviceInfo.getLocationAge());
                    result.setLocationUpToDate(DeviceInfo.getLocationUpToDate());
                    // Runs after the write-back above, and for every event type, ConnectionEnd
                    // included.
                    result.setSecondaryCellResult(ConnectionInformation.buildNrCellGlobalInfo(cellInfoList, serviceState));
                    // An active sample (1) goes to the DB executor and returns true once it is
                    // queued, not once it is stored. A passive one is inserted on this thread under
                    // qosLock and broadcast whether or not the insert succeeded.
                    if (1 == result.getActive()) {
                        return executeInsert(new QosDbInsertTask(result));
                    } else {
                        bDbInserted = insertQosRow(result);
                        Logger.debug(TAG, "*** DB INSERT DONE: QOS: " + (bDbInserted ? "SUCCESS" : "FAIL") + " ***");
                        QosDbInsertTask.broadcastQosResult(result.getQosStartTime(),
                                result.getQosEndTime(),
                                result.getThroughputResult().isDownloadTpPerformed(),
                                result.isSuccess());
                        return bDbInserted;
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Could not insert QOS row", e);
                }
            }
        }
        return false;
    }

    /**
     * @param centralQosContainer the representation of the insertable QOS entity
     * @return True if insertion succeeded
     */
    static boolean insertQosRow(DeviceStateSample centralQosContainer) {
        synchronized (qosValidateLock) {
            boolean bDbInserted = false;
            if (QosFilter.passesSanityFilter(centralQosContainer.getQosStartTime(), centralQosContainer.getTestTrigger())) {
                boolean isValidated = false;

                // ConnectionEnd and ExportStart samples are accepted only when their start time
                // exactly equals the connection's C5 value. Other events must fall inside the
                // connection's time window.
                if (centralQosContainer.getTestTrigger() == EventType.ConnectionEnd.getRepNumber() || centralQosContainer.getTestTrigger() == EventType.ExportStart.getRepNumber()) {
                    if (ConnectionTable.getLastLongColumn(centralQosContainer.getConnectionId(), "C5") == centralQosContainer.getQosStartTime()) {
                        isValidated = true;
                    }
                } else {
                    isValidated = isConnectionActive(centralQosContainer.getQosStartTime(), centralQosContainer.getConnectionId());
                }
                if (!isValidated) {
                    Logger.debug(TAG, "QOS DROPPED - FAILED to validate connection ID - Trigger: " + centralQosContainer.getTestTrigger() + ", conn ID:" + centralQosContainer.getConnectionId());
                } else {

                    // Must run before the byte baseline is updated after a successful insert. The
                    // deltas are measured against the baseline left by the previous stored sample.
                    setQosTimes(centralQosContainer);
                    if (centralQosContainer.getLightReading() < 0.00) {
                        centralQosContainer.setLightReading(LightSensorReader.getLux());
                        centralQosContainer.setLightSensorAccuracy(LightSensorReader.getAccuracy());
                    }
                    // Reset before inserting. A failed insert, or a sample whose light reading is
                    // not negative, therefore leaves no stale id behind.
                    FrameworkState.setLastQosId(-1);
                    try {
                        long rowId = DatabaseHelper.performOperation(
                                QosTable.toContentValues(centralQosContainer, UtilityFunctions.toEpochSeconds(System.currentTimeMillis())),
                                QosTable.TABLE_NAME, "TNAT_DBTABLE_QoS", null,
                                DatabaseHelper.DbOperation.INSERT, null,
                                null);

                        if (rowId == -1 || rowId == -2) {
                            if (rowId == -2) {
                                Logger.error(TAG, "*** DB INSERT DONE: FAILED  DB UPGRADE***", "VERSION MISMATCH");
                            }
                        } else {
                            bDbInserted = true;
                        }

                        if (bDbInserted) {
                            // The baseline moves only on a successful insert, so a dropped or
                            // failed sample does not shift the next delta.
                            FrameworkState.setInitialRxBytes(centralQosContainer.getRxBytes());
                            FrameworkState.setInitialTxBytes(centralQosContainer.getTxBytes());

                            // Start and end markers clear each other, so after a video event at
                            // most one of the two video QOS ids is set.
                            if (EventType.fromRepNumber(centralQosContainer.getTestTrigger()) == EventType.VideoStart) {
                                FrameworkState.setLastVideoStartQosId((int) rowId);
                                FrameworkState.setLastVideoStartQosTimestamp(centralQosContainer.getQosStartTime());
                                FrameworkState.setLastVideoEndQosId(-1);
                                FrameworkState.setLastVideoEndQosTimestamp(0L);
                            } else if (EventType.fromRepNumber(centralQosContainer.getTestTrigger()) == EventType.VideoEnd) {
                                FrameworkState.setLastVideoStartQosId(-1);
                                FrameworkState.setLastVideoStartQosTimestamp(0L);
                                FrameworkState.setLastVideoEndQosId((int) rowId);
                                FrameworkState.setLastVideoEndQosTimestamp(centralQosContainer.getQosStartTime());
                            }

                            if (centralQosContainer.getPingResult().getIcmpTestStatus() != TestStatus.NOT_PERFORMED.getRepNumber()) {
                                // Stored as {connection id, QOS row id}.
                                FrameworkState.setTracerouteRowIndexes(new int[]{centralQosContainer.getConnectionId(), (int) rowId});
                            }

                            // Still negative after the sensor fill above means no reading was
                            // available. Only in that case is the row id published as the last QOS
                            // id.
                            if (centralQosContainer.getLightReading() < 0.00) {
                                int qosId = (int) rowId;
                                FrameworkState.setLastQosId(qosId);
                            }

                            // Skips the sub-row insert for any other negative code from
                            // performOperation.
                            if (rowId >= 0) {
                                insertQosSubRows(centralQosContainer, rowId);
                            }

                            if (FrameworkState.getConfig().throttlingEnabled) {
                                insertQosDetails(centralQosContainer);
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "Error during QOS insertion", e);
                    }
                }
            } else {
                Logger.info(TAG, "QOS DROPPED - Failed to pass sanity filter - Trigger: " + centralQosContainer.getTestTrigger());
            }
            return bDbInserted;
        }
    }

    /**
     * Records throttling history only for mobile connections whose radio type is above UNKNOWN.
     */
    private static void insertQosDetails(DeviceStateSample centralQosContainer) {
        int[] connTypes = ConnectionTable.getLastConnectionTypes(centralQosContainer.getConnectionId());
        // -1 in the first slot means no connection row was found for the id.
        if (connTypes[0] == -1) {
            return;
        }
        int ch = connTypes[0];
        int netType = connTypes[1];

        if (UtilityFunctions.isMobile((NetworkType.fromRepNumber(ch)))) {
            if (netType <= RadioNetworkType.UNKNOWN.getRepNumber()) {
                return;
            }
            final long currentDate = centralQosContainer.getQosStartTime();
            //formatted date
            long day = UtilityFunctions.getUtcDateMillis(currentDate * 1000);
            if (day == 0)
                return;

            ThrottlingHistoricals.addTransceivedBytes(netType, centralQosContainer.getNrState(), day, centralQosContainer.getDeltaTxBytes(), centralQosContainer.getDeltaRxBytes());
            // Throughput is recorded only for a completed test, while byte counts are recorded
            // regardless.
            if (centralQosContainer.getThroughputResult().getDownloadTPStatus() == TestStatus.COMPLETED.getRepNumber()) {
                ThrottlingHistoricals.addQosThroughputRecord(netType, centralQosContainer.getNrState(), day, centralQosContainer.getThroughputResult().getDownloadThroughput(), centralQosContainer.getThroughputResult().getUploadThroughput(), centralQosContainer.getQosStartTime());
            }
        }
    }

    /**
     * A single secondary cell uses a plain insert, and two or more go through one batch insert. A
     * null or empty list inserts nothing.
     */
    private static void insertQosSubRows(DeviceStateSample result, long qosId) {
        if (result.getVisibleCells() != null)
            if (result.getVisibleCells().size() > 0) {
                long rowId = -1;
                if (result.getVisibleCells().size() == 1) {
                    rowId = DatabaseHelper.performOperation(
                            CellContentValues.toContentValues(result.getVisibleCells().get(0), (int) qosId, result.getQosStartTime()),
                            CellContentValues.TABLE_NAME,
                            CellContentValues.tableName,
                            null, DatabaseHelper.DbOperation.INSERT,
                            null, null);
                } else {
                    ArrayList<ContentValues> secondaryCellDbRows = new ArrayList<>();
                    for (int i = 0; i < result.getVisibleCells().size(); i++) {
                        secondaryCellDbRows.add(CellContentValues.toContentValues(result.getVisibleCells().get(i), (int) qosId, result.getQosStartTime()));
                    }

                    if (secondaryCellDbRows.size() > 0) {
                        rowId = DatabaseHelper.performOperation(null,
                                CellContentValues.TABLE_NAME, CellContentValues.tableName, null,
                                DatabaseHelper.DbOperation.INSERT_BATCH, null,
                                secondaryCellDbRows);
                    }
                }
                // The last secondary-cell insert time moves only when the insert did not return -1
                // or -2.
                if (rowId != -1 && rowId != -2) {
                    //Record the time of the last secondary cell insertion
                    NetworkTestScheduler.setLastSciInsertTime(FrameworkState.getAppContext(), result.getQosStartTime());
                }
            }
    }

    static boolean insertVideo(final VideoTestResult result) {
        boolean bDbInserted = false;
        try {
            // When the video sanity filter has failed, nothing is written and false is returned.
            if (Measurement.isVideoSanityFailed()) {
                Logger.info(TAG, "Video DROPPED - Failed to pass video sanity filter");
                return bDbInserted;
            }

            long newId = -1;
            // Disabled results go to the VideoResultValues2 table, and enabled results use
            // VideoResultValues.
            if (!result.isEnabled()) {
                newId = DatabaseHelper.performOperation(VideoResultValues2.toContentValues(result),
                        VideoResultValues2.tableName, VideoResultValues2.tableNameAlias, null,
                        DatabaseHelper.DbOperation.INSERT, null, null);
            } else {
                newId = DatabaseHelper.performOperation(VideoResultValues.toContentValues(result),
                        VideoResultValues.tableName, VideoResultValues.primaryKeyColumn, null,
                        DatabaseHelper.DbOperation.INSERT, null, null);
            }

            if (newId == -1 || newId == -2) {
                if (newId == -2) {
                    Logger.error(TAG, "*** DB INSERT DONE: FAILED  DB UPGRADE***", "VERSION MISMATCH");
                }
            } else {

                bDbInserted = true;
            }

        } catch (Exception e) {
            Logger.error(TAG, "Could not insert V items into DB", e);
        }
        return bDbInserted;
    }

    /**
     * Checks whether the QOS start time lies within the start and end times of the connection
     *
     * @param qosTimestamp QOS start time
     * @param connId       connection id
     * @return True if the connection covers the QOS start time
     */
    private static boolean isConnectionActive(final long qosTimestamp, final int connId) {

        // A min-sentinel value from either column means the row could not be read, and the sample
        // is rejected.
        long scts = ConnectionTable.getLastLongColumn(connId, "C4");
        long ects = ConnectionTable.getLastLongColumn(connId, "C5");
        if (scts == QosDefaults.getMinSentinel() || ects == QosDefaults.getMinSentinel()) {
            Logger.debug(TAG, "CANNOT RETRIEVE CONN SCTS AND ECTS for: " + connId);
            return false;
        }

        // An end time of 0 counts as still open, but only for the last known connection. Example:
        // start 100, end 0 and QOS time 150 is active for the current connection and rejected for
        // any other.
        if (scts <= qosTimestamp && (ects >= qosTimestamp
                || (ects == 0 && connId == FrameworkState.getLastKnownConnectionId()))) {

            return true;
        }
        return false;
    }


    /**
     * Reads the total device memory
     *
     * @param context to call Device metrics
     * @return totalMemory amount of memory
     */
    private static long getMemoryTotal(Context context) {
        long totalMemory;
        Bundle deviceMemoryBundle = DeviceMetrics.getDeviceMemoryBundle(context);
        // Bundle.getLong returns 0 when MEMORY_TOTAL is absent.
        totalMemory = deviceMemoryBundle.getLong("MEMORY_TOTAL");
        return totalMemory;
    }

    static boolean insertWifiScans(Bundle intent) {
        try {
            // At most 10 results are stored, taken in list order. A null or empty list returns
            // false without writing.
            int maxWifiScanResults = 10;

            int signalQualityCount = 0;
            List<ContentValues> scans = new ArrayList<>();

            ArrayList<ScanResult> scanResultArrayList = intent.getParcelableArrayList(BroadcastKeys.scanResultsKey());
            if (scanResultArrayList == null) {
                return false;
            }

            if (scanResultArrayList.size() == 0) {
                return false;
            }

            signalQualityCount = scanResultArrayList.size();
            if (signalQualityCount < maxWifiScanResults) {
                maxWifiScanResults = signalQualityCount;
            }


            long startTime = intent.getLong(BroadcastKeys.scanTimeKey());
            String location = intent.getString(BroadcastKeys.ssidKey());
            int locationAge = intent.getInt(BroadcastKeys.primaryWifiInfoKey());
            int locationUpToDate = intent.getInt(BroadcastKeys.secondaryWifiInfoKey());

            for (int i = 0; i < maxWifiScanResults; i++) {
                ScanResult scanResult = scanResultArrayList.get(i);
                int channelWidth = NetworkTypes.WifiChannelWidth.NOT_PERFORMED.getCode();
                int sdkInt = Build.VERSION.SDK_INT;
                // ScanResult.channelWidth exists from API 23 and getWifiStandard from API 30.
                // Older devices store NOT_PERFORMED.
                if (sdkInt >= Build.VERSION_CODES.M) {
                    channelWidth = NetworkTypes.WifiChannelWidth.fromChannelWidth(scanResult.channelWidth).getCode();
                }

                int standard = NetworkTypes.WifiStandardType.NOT_PERFORMED.getCode();
                if (sdkInt >= Build.VERSION_CODES.R) {
                    standard = NetworkTypes.WifiStandardType.fromWifiStandard(scanResult.getWifiStandard()).getCode();
                }
                String informationElemets = ConnectionInformation.getScanInformationElements(scanResult);

                scans.add(WifiVisibilityTable.toContentValues(startTime,
                        scanResult.BSSID,
                        scanResult.SSID,
                        scanResult.level,
                        scanResult.frequency,
                        location,
                        scanResult.capabilities,
                        locationAge,
                        locationUpToDate,
                        channelWidth,
                        standard,
                        informationElemets));
            }
            // The batch insert's return value is not checked, so true means the rows were built
            // and handed to it.
            if (scans.size() > 0) {
                DatabaseHelper.performOperation(null,
                        WifiVisibilityTable.TABLE_NAME,
                        WifiVisibilityTable.LOG_TAG, null,
                        DatabaseHelper.DbOperation.INSERT_BATCH,
                        null, scans);
            }
            return true;

        } catch (Exception e) {
            Logger.error(TAG, "Could not insert Wifi items into DB", e);
            return false;
        }


    }

    /**
     * @param dbRunnable task performing the insertion
     * @return True if db insert was initiated
     */
    protected static boolean executeInsert(Runnable dbRunnable) {
        // True means queued only. Any exception from execute, such as a rejected task, is logged
        // and reported as false.
        try {
            FrameworkState.getDbExecutor().execute(dbRunnable);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "Error while spawning thread - ES.", e);
            return false;
        }
    }

    /**
     * Computes byte deltas against the baseline stored by the last successful QOS insert. Example:
     * baseline 5000 and current 8000 give 3000, while current 4000 gives -1000, which is replaced
     * by the min sentinel. Samples of other connections keep the min sentinel. A matching
     * connection that is neither Wi-Fi nor mobile gets the half-min sentinel.
     */
    private static void setQosTimes(DeviceStateSample result) {
        long rxBytes = QosDefaults.getMinSentinel();
        long txBytes = QosDefaults.getMinSentinel();
        int[] connTypes = ConnectionTable.getLastConnectionTypes(result.getConnectionId());
        int networkType = connTypes[0];

        // && binds tighter than ||, so the previous connection (last known id minus one) qualifies
        // only for a ConnectionEnd sample.
        if (result.getConnectionId() == FrameworkState.getLastKnownConnectionId()
                || result.getTestTrigger() == EventType.ConnectionEnd.getRepNumber() && result.getConnectionId() == FrameworkState.getLastKnownConnectionId() - 1) {
            if (UtilityFunctions.isWifi(NetworkType.fromRepNumber(networkType))
                    || UtilityFunctions.isMobile(NetworkType.fromRepNumber(networkType))) {

                // A zero or negative baseline or counter leaves the min sentinel in place instead
                // of producing a delta.
                if (FrameworkState.getInitialTxBytes() > 0 && result.getTxBytes() > 0) {
                    txBytes = (result.getTxBytes() - FrameworkState.getInitialTxBytes());
                }
                if (txBytes < 0) {
                    txBytes = QosDefaults.getMinSentinel();
                }

                if (FrameworkState.getInitialRxBytes() > 0 && result.getRxBytes() > 0) {
                    rxBytes = (result.getRxBytes() - FrameworkState.getInitialRxBytes());
                }
                if (rxBytes < 0) {
                    rxBytes = QosDefaults.getMinSentinel();
                }

            } else {
                rxBytes = QosDefaults.getHalfMinSentinel();
                txBytes = QosDefaults.getHalfMinSentinel();
            }


        }
        result.setDeltaRxBytes(rxBytes);
        result.setDeltaTxBytes(txBytes);
    }
}
