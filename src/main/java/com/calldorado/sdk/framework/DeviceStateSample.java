/*
 * Holds one snapshot of device, network and test readings as a mutable record that other code
 * fills through setters and reads through getters. Many fields start at sentinel values from
 * QosDefaults or NOT_PERFORMED codes, so a reading that is never set keeps a marker value, while
 * fields without an initializer start at zero, false or null. A few setters normalise input:
 * negative times become a sentinel, list and array inputs are stored as strings, and the
 * service-state string is stored only when collection is enabled for the current network type. The
 * active flag is fixed at construction as 1 or 0.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.telephony.ServiceState;

import java.util.List;

class DeviceStateSample {

    /**
     * Both flags start false and change only through their setters.
     */
    private boolean success = false;
    private boolean serviceStateInfoPopulated = false;
    /**
     * Results of the individual tests attached to this sample; null until their setters run.
     */
    private SpeedTestResult throughputResult;
    private TestResult srResult;
    private NetworkTestResult pingResult;
    private SecondaryCellData secondaryCellResult;
    private SignalInfo signalStrength;
    /**
     * Time deltas for cell, Wi-Fi, data and voice; their setters replace any negative value with
     * the min sentinel.
     */
    private long lastCellTimeDelta;
    private long lastWifiTimeDelta;
    private long lastDataTimeDelta;
    private long lastVoiceTimeDelta;
    /**
     * The int, double and String fields from here to cpuLoad have no initializer, so an unset int
     * or double reads as 0, the same as a measured zero, and an unset string is null.
     */
    private int connectionId;
    private int testTrigger;
    private String locationArray;
    private int locationAge;
    private int locationUpToDate;
    private int vpnConnected;
    private int upLinkBandwidth;
    private int downLinkBandwidth;
    private int appState;
    /**
     * Numeric service state, kept apart from the platform ServiceState object and its string form
     * held further down.
     */
    private int serviceState;
    private int lteDuplexMode;
    private int userInteraction;
    private int dozeMode;
    private int networkRestrictions;
    private int callState;
    private double cpuLoad;
    /**
     * Both are read when the object is created, so they describe that moment unless their setters
     * overwrite them.
     */
    private String deviceVelocity = GoogleLocationService.getSpeedAndBearingString();
    private long systemUptime = DataSender.getSystemUptimeMillis();
    /**
     * These readings start at the min sentinel and keep it until a setter supplies a value.
     */
    private long freeMemory = QosDefaults.getMinSentinel();
    private long freeStorage = QosDefaults.getMinSentinel();
    private int batteryState = QosDefaults.getMinSentinel();
    private double batteryLevel = QosDefaults.getMinSentinel();
    private long deltaTxBytes = QosDefaults.getMinSentinel();
    private long deltaRxBytes = QosDefaults.getMinSentinel();
    private long totalCellQuota = QosDefaults.getMinSentinel();
    private long totalWifiQuota = QosDefaults.getMinSentinel();
    private long remainingCellQuota = QosDefaults.getMinSentinel();
    private long remainingWifiQuota = QosDefaults.getMinSentinel();
    private long quotaStartTime = QosDefaults.getMinSentinel();
    private double lightReading = QosDefaults.getMinSentinel();
    /**
     * 1 or 0 from the constructor's boolean; final, so there is no setter.
     */
    private final int active;
    private int tetheringStatus;
    private String dnsList;
    private int airplaneMode;
    private long qosStartTime;
    private long qosEndTime;
    private int displayedNetworkType;
    /**
     * The setter keeps the caller's list reference as given.
     */
    private List<CellInfo2> visibleCells;


    private int dataDeviceSettings;
    /**
     * Defaults to the NOT_PERFORMED code so a sample whose standby bucket was never read carries
     * that code.
     */
    private int appStandByBucket = NetworkTypes.AppStandbyState.NOT_PERFORMED.getCode();
    /**
     * Times since the last events start at the half-min sentinel, which their setters let through
     * unchanged while other negative values become the min sentinel.
     */
    private long timeSinceLastAppState = QosDefaults.getHalfMinSentinel();
    private long timeSinceLastTPTest = QosDefaults.getHalfMinSentinel();
    private long timeSinceLastSRTest = QosDefaults.getHalfMinSentinel();
    private int locationAccuracy = NetworkTypes.LocationPrecision.NOT_PERFORMED.getCode();
    /**
     * Text fields default to the half-min sentinel in text form or to QosDefaults' empty-array
     * text.
     */
    private String networkRegInfo = QosDefaults.getHalfMinSentinelText();
    private String throttlingDetectionHistoricals = QosDefaults.getEmptyArrayText();
    /**
     * Preset value from QosDefaults.buildJsonArray with a count of 5; the permission and
     * service-state defaults below use a count of 4.
     */
    private String throttlingDetectionConfig = QosDefaults.buildJsonArray(5, QosDefaults.getHalfMinSentinelText());
    /**
     * Timestamps and temperature here default to 0, unlike batteryState and batteryLevel, which
     * start at the min sentinel.
     */
    private long lastConfigTimestamp;
    private long lastDKCheckTimestamp;
    private int lightSensorAccuracy = NetworkTypes.SensorStatus.NOT_PERFORMED.getCode();
    private int batteryTemperature;
    private String permissionsGrantedStatus = QosDefaults.buildJsonArray(4, String.valueOf(NetworkTypes.PermissionState.NOT_PERFORMED.getCode()));
    private String serviceStateInfo = QosDefaults.buildJsonArray(4, QosDefaults.getHalfMinSentinelText());
    private int isIgnoringBatteryOptimization;
    /**
     * Raw platform ServiceState, stored independently of serviceStateString; setting one does not
     * touch the other.
     */
    private android.telephony.ServiceState deviceServiceState;
    /**
     * Keeps this default unless setServiceStateStringIfAllowed finds collection enabled for the
     * current network type.
     */
    private String serviceStateString = QosDefaults.getHalfMinSentinelText();
    /**
     * Cell list and carrier-aggregation fields default to 0, and cellBandwidths to null.
     */
    private int cellListSize;
    private String cellBandwidths;
    private int lteCAState;
    private int nrState;
    private int endcState;
    private int nrFreqRange;

    /**
     * Example: new DeviceStateSample(true) stores active as 1; false stores 0.
     */
    DeviceStateSample(boolean active) {
        this.active = active ? 1 : 0;
    }

    /**
     * Maps any negative time other than the half-min sentinel to the min sentinel, e.g. -5 becomes
     * the min sentinel, while 0 and positive values pass through.
     */
    private long sanitizeTime(long timestamp) {
        if (timestamp < 0 && timestamp != QosDefaults.getHalfMinSentinel()) {
            return QosDefaults.getMinSentinel();
        } else {
            return timestamp;
        }
    }

    int getConnectionId() {
        return connectionId;
    }

    long getQosStartTime() {
        return qosStartTime;
    }

    long getQosEndTime() {
        return qosEndTime;
    }

    long getLastCellTimeDelta() {
        return lastCellTimeDelta;
    }

    long getLastWifiTimeDelta() {
        return lastWifiTimeDelta;
    }

    long getLastDataTimeDelta() {
        return lastDataTimeDelta;
    }

    long getLastVoiceTimeDelta() {
        return lastVoiceTimeDelta;
    }

    int getTestTrigger() {
        return testTrigger;
    }

    String getLocationArray() {
        return locationArray;
    }

    int getVpnConnected() {
        return vpnConnected;
    }

    int getUpLinkBandwidth() {
        return upLinkBandwidth;
    }

    int getDownLinkBandwidth() {
        return downLinkBandwidth;
    }

    int getAppState() {
        return appState;
    }

    int getServiceState() {
        return serviceState;
    }

    int getLteDuplexMode() {
        return lteDuplexMode;
    }

    int getUserInteraction() {
        return userInteraction;
    }

    int getDozeMode() {
        return dozeMode;
    }

    int getNetworkRestrictions() {
        return networkRestrictions;
    }

    int getCallState() {
        return callState;
    }

    NetworkTestResult getPingResult() {
        return pingResult;
    }

    void setPingResult(NetworkTestResult pingResult) {
        this.pingResult = pingResult;
    }

    TestResult getSrResult() {
        return srResult;
    }

    void setSrResult(TestResult srResult) {
        this.srResult = srResult;
    }

    SpeedTestResult getThroughputResult() {
        return throughputResult;
    }

    /**
     * Stores the reference as given; the test-result setters do no checking, so null clears a
     * result.
     */
    void setThroughputResult(SpeedTestResult tpResult) {
        this.throughputResult = tpResult;
    }

    SecondaryCellData getSecondaryCellResult() {
        return secondaryCellResult;
    }

    void setSecondaryCellResult(SecondaryCellData secondaryCellResult) {
        this.secondaryCellResult = secondaryCellResult;
    }

    SignalInfo getSignalStrength() {
        return signalStrength;
    }

    long getFreeMemory() {
        return freeMemory;
    }

    void setFreeMemory(long freeMemory) {
        this.freeMemory = freeMemory;
    }

    long getFreeStorage() {
        return freeStorage;
    }

    void setFreeStorage(long storageFree) {
        this.freeStorage = storageFree;
    }

    double getCpuLoad() {
        return cpuLoad;
    }

    int getBatteryState() {
        return batteryState;
    }

    void setBatteryState(int batteryState) {
        this.batteryState = batteryState;
    }

    double getBatteryLevel() {
        return batteryLevel;
    }

    void setBatteryLevel(double batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    String getDeviceVelocity() {
        return deviceVelocity;
    }

    long getDeltaTxBytes() {
        return deltaTxBytes;
    }

    void setDeltaTxBytes(long deltaTxBytes) {
        this.deltaTxBytes = deltaTxBytes;
    }

    long getDeltaRxBytes() {
        return deltaRxBytes;
    }

    void setDeltaRxBytes(long deltaRxBytes) {
        this.deltaRxBytes = deltaRxBytes;
    }

    long getTotalCellQuota() {
        return totalCellQuota;
    }

    void setTotalCellQuota(long totalCellQuota) {
        this.totalCellQuota = totalCellQuota;
    }

    long getRemainingCellQuota() {
        return remainingCellQuota;
    }

    void setRemainingCellQuota(long remainingCellQuota) {
        this.remainingCellQuota = remainingCellQuota;
    }

    long getQuotaStartTime() {
        return quotaStartTime;
    }

    void setQuotaStartTime(long quotaStartTime) {
        this.quotaStartTime = quotaStartTime;
    }

    long getSystemUptime() {
        return systemUptime;
    }

    int getLocationAge() {
        return locationAge;
    }

    int getLocationUpToDate() {
        return locationUpToDate;
    }

    int getNrState() {
        return nrState;
    }

    int getEndcState() {
        return endcState;
    }

    int getNrFreqRange() {
        return nrFreqRange;
    }

    double getLightReading() {
        return lightReading;
    }

    void setLightReading(double lightReading) {
        this.lightReading = lightReading;
    }

    int getCellListSize() {
        return cellListSize;
    }

    String getCellBandwidths() {
        return cellBandwidths;
    }

    int getLteCAState() {
        return lteCAState;
    }

    long getTotalWifiQuota() {
        return totalWifiQuota;
    }

    long getRemainingWifiQuota() {
        return remainingWifiQuota;
    }

    void setTotalWifiQuota(long totalWifiQuota) {
        this.totalWifiQuota = totalWifiQuota;
    }

    void setRemainingWifiQuota(long remainingWifiQuota) {
        this.remainingWifiQuota = remainingWifiQuota;
    }


    int getDataDeviceSettings() {
        return dataDeviceSettings;
    }

    int getActive() {
        return active;
    }

    int getTetheringStatus() {
        return tetheringStatus;
    }

    String getDnsList() {
        return dnsList;
    }

    int getAirplaneMode() {
        return airplaneMode;
    }

    void setQosStartTime(long qosStartTime) {
        this.qosStartTime = qosStartTime;
    }

    void setQosEndTime(long qoSEndTime) {
        this.qosEndTime = qoSEndTime;
    }

    /**
     * Unlike sanitizeTime, any negative value here, the half-min sentinel included, becomes the
     * min sentinel.
     */
    void setLastCellTimeDelta(long lastCellTimeDelta) {
        if (lastCellTimeDelta < 0) lastCellTimeDelta = QosDefaults.getMinSentinel();
        this.lastCellTimeDelta = lastCellTimeDelta;
    }

    void setLastWifiTimeDelta(long lastWifiTimeDelta) {
        if (lastWifiTimeDelta < 0) lastWifiTimeDelta = QosDefaults.getMinSentinel();
        this.lastWifiTimeDelta = lastWifiTimeDelta;
    }

    void setLastDataTimeDelta(long lastDataTimeDelta) {
        if (lastDataTimeDelta < 0) lastDataTimeDelta = QosDefaults.getMinSentinel();
        this.lastDataTimeDelta = lastDataTimeDelta;
    }

    void setLastVoiceTimeDelta(long lastVoiceTimeDelta) {
        if (lastVoiceTimeDelta < 0) lastVoiceTimeDelta = QosDefaults.getMinSentinel();
        this.lastVoiceTimeDelta = lastVoiceTimeDelta;
    }

    void setConnectionId(int connectionId) {
        this.connectionId = connectionId;
    }

    void setTestTrigger(int testTrigger) {
        this.testTrigger = testTrigger;
    }

    void setSignalStrength(SignalInfo signalStrength) {
        this.signalStrength = signalStrength;
    }

    void setLocationArray(String locationArray) {
        this.locationArray = locationArray;
    }

    void setVpnConnected(int vpnConnected) {
        this.vpnConnected = vpnConnected;
    }

    void setUpLinkBandwidth(int upLinkBandwidth) {
        this.upLinkBandwidth = upLinkBandwidth;
    }

    void setDownLinkBandwidth(int downLinkBandwidth) {
        this.downLinkBandwidth = downLinkBandwidth;
    }

    void setAppState(int appState) {
        this.appState = appState;
    }

    void setServiceState(int serviceState) {
        this.serviceState = serviceState;
    }

    void setLteDuplexMode(int lteDuplexMode) {
        this.lteDuplexMode = lteDuplexMode;
    }

    void setUserInteraction(int userInteraction) {
        this.userInteraction = userInteraction;
    }

    void setDozeMode(int dozeMode) {
        this.dozeMode = dozeMode;
    }

    void setNetworkRestrictions(int networkRestrictions) {
        this.networkRestrictions = networkRestrictions;
    }

    void setCallState(int callState) {
        this.callState = callState;
    }

    void setCpuLoad(double cpuLoad) {
        this.cpuLoad = cpuLoad;
    }

    void setDeviceVelocity(String deviceVelocity) {
        this.deviceVelocity = deviceVelocity;
    }

    void setSystemUptime(long systemUptime) {
        this.systemUptime = systemUptime;
    }

    void setLocationAge(int locationAge) {
        this.locationAge = locationAge;
    }

    void setLocationUpToDate(int locationUpToDate) {
        this.locationUpToDate = locationUpToDate;
    }

    void setNrState(int nrState) {
        this.nrState = nrState;
    }

    void setEndcState(int endcState) {
        this.endcState = endcState;
    }

    void setNrFreqRange(int nrFreqRange) {
        this.nrFreqRange = nrFreqRange;
    }

    void setCellListSize(int cellListSize) {
        this.cellListSize = cellListSize;
    }

    void setCellBandwidths(String cellBandwidths) {
        this.cellBandwidths = cellBandwidths;
    }

    void setLteCAState(int lteCAState) {
        this.lteCAState = lteCAState;
    }

    void setDataDeviceSettings(int dataDeviceSettings) {
        this.dataDeviceSettings = dataDeviceSettings;
    }

    void setTetheringStatus(int tetheringStatus) {
        this.tetheringStatus = tetheringStatus;
    }

    void setDnsList(String dnsList) {
        this.dnsList = dnsList;
    }

    void setAirplaneMode(int airplaneMode) {
        this.airplaneMode = airplaneMode;
    }

    boolean isSuccess() {
        return success;
    }

    void setSuccess(boolean success) {
        this.success = success;
    }

    int getDisplayedNetworkType() {
        return displayedNetworkType;
    }

    void setDisplayedNetworkType(int displayedNetworkType) {
        this.displayedNetworkType = displayedNetworkType;
    }

    /**
     * Tracked separately from serviceStateInfo; setting the info does not change this flag.
     */
    void setServiceStateInfoPopulated(boolean value) {
        this.serviceStateInfoPopulated = value;
    }

    boolean isServiceStateInfoPopulated() {
        return serviceStateInfoPopulated;
    }

    List<CellInfo2> getVisibleCells() {
        return visibleCells;
    }

    void setVisibleCells(List<CellInfo2> visibleCells) {
        this.visibleCells = visibleCells;
    }

    int getAppStandByBucket() {
        return appStandByBucket;
    }

    void setAppStandByBucket(int appStandByBucket) {
        this.appStandByBucket = appStandByBucket;
    }

    long getTimeSinceLastAppState() {
        return timeSinceLastAppState;
    }

    /**
     * Same rule as sanitizeTime, written inline: the half-min sentinel survives and other
     * negatives become the min sentinel.
     */
    void setTimeSinceLastAppState(long timeSinceLastAppState) {
        if (timeSinceLastAppState < 0 && timeSinceLastAppState != QosDefaults.getHalfMinSentinel()) {
            this.timeSinceLastAppState = QosDefaults.getMinSentinel();
        } else {
            this.timeSinceLastAppState = timeSinceLastAppState;
        }
    }

    long getTimeSinceLastTPTest() {
        return timeSinceLastTPTest;
    }

    /**
     * Routed through sanitizeTime, so passing the half-min sentinel restores the default while
     * other negatives are replaced.
     */
    void setTimeSinceLastTPTest(long timeSinceLastTPTest) {
        this.timeSinceLastTPTest = sanitizeTime(timeSinceLastTPTest);
    }

    long getTimeSinceLastSRTest() {
        return timeSinceLastSRTest;
    }

    void setTimeSinceLastSRTest(long timeSinceLastSRTest) {
        this.timeSinceLastSRTest = sanitizeTime(timeSinceLastSRTest);
    }

    int getLocationAccuracy() {
        return locationAccuracy;
    }

    void setLocationAccuracy(int locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }

    void setNetworkRegInfo(String networkRegInfo) {
        this.networkRegInfo = networkRegInfo;
    }

    String getNetworkRegInfo() {
        return networkRegInfo;
    }

    String getThrottlingDetectionHistoricals() {
        return throttlingDetectionHistoricals;
    }

    /**
     * Takes a list but stores its string form from UtilityFunctions.listToStringNullable, so the
     * getter returns text rather than the list.
     */
    void setThrottlingDetectionHistoricals(List<TrafficSample> throttlingDetectionHistoricals) {
        this.throttlingDetectionHistoricals = UtilityFunctions.listToStringNullable(throttlingDetectionHistoricals);
    }

    String getThrottlingDetectionConfig() {
        return throttlingDetectionConfig;
    }

    /**
     * Replaces the preset default with the caller's string unchanged.
     */
    void setThrottlingDetectionConfig(String throttlingDetectionConfig) {
        this.throttlingDetectionConfig = throttlingDetectionConfig;
    }

    ServiceState getDeviceServiceState() {
        return deviceServiceState;
    }

    void setDeviceServiceState(ServiceState deviceServiceState) {
        this.deviceServiceState = deviceServiceState;
    }

    long getLastConfigTimestamp() {
        return lastConfigTimestamp;
    }

    void setLastConfigTimestamp(long lastConfigTimestamp) {
        this.lastConfigTimestamp = lastConfigTimestamp;
    }

    long getLastDKCheckTimestamp() {
        return lastDKCheckTimestamp;
    }

    void setLastDKCheckTimestamp(long lastDKCheckTimestamp) {
        this.lastDKCheckTimestamp = lastDKCheckTimestamp;
    }

    int getLightSensorAccuracy() {
        return lightSensorAccuracy;
    }

    void setLightSensorAccuracy(int lightSensorAccuracy) {
        this.lightSensorAccuracy = lightSensorAccuracy;
    }

    int getBatteryTemperature() {
        return batteryTemperature;
    }

    void setBatteryTemperature(int batteryTemperature) {
        this.batteryTemperature = batteryTemperature;
    }

    String getPermissionsGrantedStatus() {
        return permissionsGrantedStatus;
    }

    /**
     * Takes an int array and stores its string form from UtilityFunctions.intArrayToString; the
     * getter returns that string.
     */
    void setPermissionsGrantedStatus(int[] permissionsGrantedStatus) {
        this.permissionsGrantedStatus = UtilityFunctions.intArrayToString(permissionsGrantedStatus);
    }

    String getServiceStateInfo() {
        return serviceStateInfo;
    }

    /**
     * Replaces the four-entry default as given; callers that also track population must call
     * setServiceStateInfoPopulated themselves.
     */
    void setServiceStateInfo(String serviceStateInfo) {
        this.serviceStateInfo = serviceStateInfo;
    }

    int getIsIgnoringBatteryOptimization() {
        return isIgnoringBatteryOptimization;
    }

    void setIsIgnoringBatteryOptimization(int value) {
        this.isIgnoringBatteryOptimization = value;
    }

    String getServiceStateString() {
        return serviceStateString;
    }

    // Stores the string only when the current network type is enabled for collection.
    void setServiceStateStringIfAllowed(String serviceStateString) {
        // Context and configuration are read from FrameworkState on each call, so the decision
        // follows the configuration current at that moment.
        Context context = FrameworkState.getAppContext();
        boolean isOnWifi = ConnectionInformation.isOnWifi(context, FrameworkState.getConfig().ENABLE_NAT_CHECK);

        // Wi-Fi and cellular are gated by different flags: on Wi-Fi ENABLE_METRICS must be set,
        // otherwise ENABLE_ANALYTICS.
        boolean isWifiAllowed = isOnWifi && (FrameworkState.getConfig().ENABLE_METRICS);

        boolean isCellularAllowed = !isOnWifi && (FrameworkState.getConfig().ENABLE_ANALYTICS);

        // When neither holds, the previous value, initially the half-min sentinel text, is kept;
        // both operands are plain booleans, so the single | acts like ||.
        if (isWifiAllowed | isCellularAllowed) {
            this.serviceStateString = serviceStateString;
        }
    }

    // The passive sample's cell, operator, Wi-Fi state and absolute traffic counters
    private String operatorCode;
    private int cellId;
    private int lacCode;
    private int wifiConnectionState;
    /**
     * Absolute counters start at 0, unlike deltaTxBytes and deltaRxBytes, which start at the min
     * sentinel.
     */
    private long txBytes;
    private long rxBytes;
    private long txPackets;
    private long rxPackets;

    String getOperatorCode() {
        return operatorCode;
    }

    void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }

    int getCellId() {
        return cellId;
    }

    void setCellId(int cellId) {
        this.cellId = cellId;
    }

    int getLacCode() {
        return lacCode;
    }

    void setLacCode(int lacCode) {
        this.lacCode = lacCode;
    }

    int getWifiConnectionState() {
        return wifiConnectionState;
    }

    void setWifiConnectionState(int wifiConnectionState) {
        this.wifiConnectionState = wifiConnectionState;
    }

    long getTxBytes() {
        return txBytes;
    }

    void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    long getRxBytes() {
        return rxBytes;
    }

    void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    long getTxPackets() {
        return txPackets;
    }

    void setTxPackets(long txPackets) {
        this.txPackets = txPackets;
    }

    long getRxPackets() {
        return rxPackets;
    }

    void setRxPackets(long rxPackets) {
        this.rxPackets = rxPackets;
    }
}
