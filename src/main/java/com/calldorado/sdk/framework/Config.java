package com.calldorado.sdk.framework;

import android.content.Context;

import java.util.ArrayList;

/**
 * The working configuration that FrameworkState.getConfig() hands out. A new object takes the
 * values of the stored remote configuration (RemoteConfiguration, the "tut" entry of the config
 * store) where it has them, and the defaults below for the rest. Intervals are in seconds unless
 * the name says minutes (Min) or milliseconds (Millis).
 */
/*package*/ class Config {

    private static volatile boolean configurationChanged = false;

    // === Switches ===
    Boolean sdkEnabled = true;
    boolean dscUpdatesEnabled = true;
    boolean logExportEnabled = true;
    boolean exportTimerEnabled = true;
    boolean exportOnWifi = true;
    boolean exportOnCellular = true;
    boolean wifiScanEnabled = QosDefaults.ENABLE_WIFI_SCAN;
    boolean cellListEnabled = QosDefaults.ENABLE_CELL_SCAN;
    boolean secondaryCellTracking = true;
    boolean registeredCellsOnly = false;
    boolean skipCellValidation = false;
    boolean wifiInfoElements = true;
    boolean ignoreBackgroundLocationChecks = false;
    boolean locationTestEnabled = false;
    boolean passiveMode = false;
    boolean passiveEnabled = true;
    boolean qosCheckEnabled = true;
    boolean throughputEnabled = true;
    boolean serverResponseEnabled = true;
    boolean videoEnabled = true;
    boolean videoConnectionEnabled = true;
    boolean wifiThroughputEnabled = true;
    boolean wifiServerResponseEnabled = true;
    boolean wifiVideoEnabled = true;
    boolean cellThroughputEnabled = true;
    boolean cellServerResponseEnabled = true;
    boolean cellVideoEnabled = true;
    boolean throughputHistoryEnabled = true;
    boolean throttlingEnabled = true;
    boolean reportOnWifi = true;
    boolean reportOnMobile = true;
    boolean tracerouteFlagWifi = false;
    boolean tracerouteFlagMobile = false;
    // The ignore-ethernet flag ConnectionInformation.isOnWifi takes, per caller
    boolean wifiPreferred = false;
    boolean wifiCheckOption = false;
    boolean ENABLE_NAT_CHECK = QosDefaults.ENABLE_NAT_CHECK;
    // Whether passive samples are taken on Wi-Fi (METRICS) and on cellular (ANALYTICS)
    boolean ENABLE_METRICS = true;
    boolean ENABLE_ANALYTICS = true;

    // === Export and logs ===
    int exportIntervalMin = 60;
    int exportIntervalMaxMin = 24 * 60;
    // The connection kind ConnectionInformation.isConnectionAllowed accepts for a log upload
    int logUploadConnection = QosDefaults.NET_TYPE_WIFI;

    // === Periodic timers: NatManager hands each pair to UtilityFunctions.randomizeFrequency, so the
    // ...MinSec value is the base interval in seconds and the ...MaxSec value its randomness in percent ===
    int throughputMinSec = 60 * 60;
    int throughputMaxSec = 50;
    int serverResponseMinSec = 15 * 60;
    int serverResponseMaxSec = 50;
    int passiveMinSec = 5 * 60;
    int passiveMaxSec = 50;
    int videoIntervalSec = 24 * 60 * 60;

    // === Least time between two tests, in the foreground and in the background ===
    int passiveIntervalForeground = 5 * 60;
    int passiveIntervalBackground = 15 * 60;
    int srIntervalForeground = 15 * 60;
    int srIntervalBackground = 30 * 60;
    int wifiQosIntervalForeground = 60 * 60;
    int wifiQosIntervalBackground = 2 * 60 * 60;
    int cellQosIntervalForeground = 60 * 60;
    int cellQosIntervalBackground = 2 * 60 * 60;
    int qosConnIntervalForeground = 15 * 60;
    int qosConnIntervalBackground = 30 * 60;
    int wifiVideoIntervalForeground = 24 * 60 * 60;
    int wifiVideoIntervalBackground = 24 * 60 * 60;
    int cellVideoIntervalForeground = 24 * 60 * 60;
    int cellVideoIntervalBackground = 24 * 60 * 60;
    int videoConnIntervalForeground = 24 * 60 * 60;
    int videoConnIntervalBackground = 24 * 60 * 60;
    int sciInsertInterval = 15 * 60;
    int sdkTimestampInterval = 60 * 60;
    // Tests allowed per location change (NetworkTestScheduler counters)
    int throughputCountForeground = 1;
    int throughputCountBackground = 1;
    int serverResponseCountForeground = 1;
    int serverResponseCountBackground = 1;

    // === Quotas (bytes a month) ===
    long cellMonthlyQuota;
    long wifiMonthlyQuota;

    // === Throttling detection ===
    int maxTpHistoricals = 25;
    int throttlingCycleDays = 30;
    int throttleWindowCount = 5;
    int throttleMinSamples = 3;
    int throttleLowThreshold = 20;
    int throttleHighThreshold = 80;
    long throttleWindowMillis = 24L * 60 * 60 * 1000;
    // Rounding factors of stored throughput, byte sums and timestamps; 0 leaves a value as it is
    int dltpRoundingFactor = 0;
    int transBytesSumRoundingFactor = 0;
    int timeStampRoundingFactor = 0;

    // === Wi-Fi information elements ===
    int maxInfoElements = 0;
    int maxInfoElementBytes = 0;

    // === Location and time ===
    int locationRoundingDecimals;
    ArrayList<Double[]> locationFilter;
    long timeTolerance;

    // === Identity ===
    String dscHashKey = "";
    String testHttpMethod = QosDefaults.UPLOAD_HTTP_METHOD;

    private boolean connectivityTracking;

    Config() {
        this(FrameworkState.getAppContext());
    }

    private Config(Context context) {
        RemoteConfiguration remote = context == null ? null : RemoteConfiguration.getInstance(context);
        if (remote == null) {
            cellMonthlyQuota = 0;
            wifiMonthlyQuota = 0;
            locationRoundingDecimals = -1;
            locationFilter = new ArrayList<>();
            timeTolerance = 24L * 60 * 60;
            return;
        }
        cellMonthlyQuota = remote.getMonthlyCellularQuota();
        wifiMonthlyQuota = remote.getMonthlyWifiQuota();
        locationRoundingDecimals = remote.getLocationDecimalPrecision();
        locationFilter = remote.getCollectionLocationFilter();
        timeTolerance = remote.getValidTimeTolerance();
        connectivityTracking = remote.isConnectionChangeReportingEnabled();
        reportOnWifi = connectivityTracking;
        reportOnMobile = remote.isConnectionChangeReportingCellularEnabled();
        tracerouteFlagWifi = remote.isInternalAddressWifiTracerouteEnabled();
        tracerouteFlagMobile = remote.isInternalAddressCellularTracerouteEnabled();
        String configHash = PreferenceStore.getConfigHash(context);
        dscHashKey = configHash == null ? "" : configHash;
        QosDefaults.pendingSamples.clear();
        QosDefaults.pendingSamples.addAll(remote.getVideoTests());
        QosDefaults.measurementLog.clear();
        QosDefaults.measurementLog.addAll(remote.getTestParams());
    }

    /**
     * Whether connection changes are reported (the remote "tutOnConnectionChangeReporting").
     */
    boolean isConnectivityTracking() {
        return connectivityTracking;
    }

    /**
     * Builds the configuration from what is stored now and makes it the working one.
     */
    static void loadConfig(Context context) {
        FrameworkState.setConfig(new Config(context));
    }

    /**
     * With refresh, the remote configuration is downloaded first (and the result broadcast when
     * asked); then the stored configuration is loaded.
     */
    static void loadConfiguration(Context context, boolean refresh, boolean broadcast) {
        if (refresh) {
            new DscUpdateManager(context).refreshConfig(broadcast);
        }
        loadConfig(context);
    }

    /**
     * The process's configuration manager, made and kept in FrameworkState on first use. With
     * refresh, the remote configuration is downloaded first (and the result broadcast when asked).
     */
    static DscUpdateManager getInstance(Context context, boolean refresh, boolean broadcast) {
        DscUpdateManager manager = FrameworkState.getUpdateManager();
        if (manager == null) {
            manager = new DscUpdateManager(context);
            FrameworkState.setUpdateManager(manager);
        }
        if (refresh) {
            manager.refreshConfig(broadcast);
        }
        return manager;
    }

    /**
     * Runs a ConfigRefreshTask (download when refresh, result broadcast when asked, then load) on
     * the general executor, or on this thread with runNow. Returns whether a download was asked
     * for; its result broadcast reaches NatManager's DSC receiver.
     */
    static boolean requestConfigRefresh(Context context, boolean refresh, boolean broadcast,
                                        boolean runNow) {
        ConfigRefreshTask task = new ConfigRefreshTask(context, refresh, broadcast);
        if (runNow) {
            task.run();
        } else {
            FrameworkState.getGeneralExecutor().execute(task);
        }
        return refresh;
    }

    /**
     * Seconds the downloaded configuration stays valid after its download: the stored expiry
     * (epoch seconds) less the last update time. Without a stored expiry it is 0 or less, so the
     * configuration counts as expired.
     */
    static long getDscExpiryTime() {
        DscUpdateManager manager = getInstance(FrameworkState.getAppContext(), false, false);
        return UtilityFunctions.toEpochSeconds(
                manager.getExpiryTime().getTime() - manager.getLastUpdateTime().getTime());
    }

    /**
     * After a failed download: the manager's periodic updater tries again, at once and then each
     * hour while the stored expiry has passed. A running updater is left as it is.
     */
    static void retryDownload() {
        getInstance(FrameworkState.getAppContext(), false, false).startPeriodicUpdates();
    }

    /**
     * After a configuration download: an unchanged configuration keeps the working one.
     */
    static void applyConfig(Context context, boolean unchangedConfiguration) {
        if (!unchangedConfiguration) {
            loadConfig(context);
        }
    }

    static void clearConfig() {
        FrameworkState.setConfig(null);
    }

    static String getTestHttpMethod() {
        return FrameworkState.getConfig().testHttpMethod;
    }

    static void setConfigurationChanged(boolean changed) {
        configurationChanged = changed;
    }
}
