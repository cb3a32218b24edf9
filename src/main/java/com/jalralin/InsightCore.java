package com.jalralin;

import android.content.Context;

import com.jalralin.internal.DatabaseHelper;
import com.jalralin.internal.RadioController;
import com.jalralin.internal.StatsDatabase;
import com.jalralin.internal.TimeServer;
import com.jalralin.internal.WifiController;

/**
 * The library's entry point: init sets it up once per application; the rest reads the parts it
 * owns. The service switches are kept in the settings; the services themselves are not part of
 * this library's code.
 */
public final class InsightCore {
    private static InsightCore instance;

    private final Context context;
    private final InsightConfig config;
    private final IS settings;
    private final RadioController radioController;
    private final WifiController wifiController;
    private TimeServer timeServer;
    private DatabaseHelper databaseHelper;
    private StatsDatabase statsDatabase;

    private InsightCore(Context context, InsightConfig config) {
        this.context = context;
        this.config = config;
        this.settings = new IS(context);
        this.radioController = new RadioController(context);
        this.wifiController = new WifiController(context);
    }

    /**
     * The config is in place before the time server starts, because its constructor reads it.
     * A second call for the same application does nothing.
     */
    public static synchronized void init(Context context, String config) {
        Context appContext = context.getApplicationContext();
        if (instance != null && instance.context == appContext) {
            return;
        }
        instance = new InsightCore(appContext, new InsightConfig(config));
        instance.settings.getGuid();
        instance.databaseHelper = new DatabaseHelper(appContext);
        instance.statsDatabase = new StatsDatabase(appContext);
        instance.timeServer = new TimeServer();
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static String getGUID() {
        return instance.settings.getGuid();
    }

    public static InsightConfig getInsightConfig() {
        return instance.config;
    }

    public static IS getInsightSettings() {
        return instance.settings;
    }

    public static synchronized TimeServer getTimeServer() {
        return instance.timeServer;
    }

    public static RadioController getRadioController() {
        return instance.radioController;
    }

    public static WifiController getWifiController() {
        return instance.wifiController;
    }

    public static synchronized DatabaseHelper getDatabaseHelper() {
        return instance.databaseHelper;
    }

    public static synchronized StatsDatabase getStatsDatabase() {
        return instance.statsDatabase;
    }

    public static void setConnectivityTestEnabled(boolean enabled) {
        instance.settings.setEnabled(IS.CONNECTIVITY_TEST, enabled);
    }

    public static void setCoverageMapperServiceEnabled(boolean enabled) {
        instance.settings.setEnabled(IS.COVERAGE_MAPPER, enabled);
    }

    public static void setVoiceServiceEnabled(boolean enabled) {
        instance.settings.setEnabled(IS.VOICE_SERVICE, enabled);
    }

    public static void setAppUsageServiceEnabled(boolean enabled) {
        instance.settings.setEnabled(IS.APP_USAGE, enabled);
    }

    public static void setTrafficAnalyzerEnabled(boolean enabled) {
        instance.settings.setEnabled(IS.TRAFFIC_ANALYZER, enabled);
    }

    public static void setWifiScanServiceEnabled(boolean enabled) {
        instance.settings.setEnabled(IS.WIFI_SCAN, enabled);
    }

    public static void setBackgroundTestServiceEnabled(boolean enabled) {
        instance.settings.setEnabled(IS.BACKGROUND_TEST, enabled);
    }
}
