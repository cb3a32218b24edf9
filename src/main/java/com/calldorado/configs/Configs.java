package com.calldorado.configs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's configuration, in parts. Every part keeps its values in the app's SharedPreferences
 * file {@link #PREFS_NAME}, one key each; what a server would set is set by writing those keys.
 */
public class Configs {
    public static final String PREFS_NAME = "calldorado_configs";

    private final ClientConfig clientConfig;
    private final OptInConfig optInConfig;
    private final AdConfig adConfig;
    private final AdStatsConfig adStatsConfig;
    private final PrivacyConfig privacyConfig;
    private final ServerConfig serverConfig;
    private final DeviceConfig deviceConfig;
    private final SettingsConfig settingsConfig;
    private final SettingsVersionConfig settingsVersionConfig;
    private final BlockingConfig blockingConfig;

    public Configs(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        clientConfig = new ClientConfig(preferences);
        optInConfig = new OptInConfig(preferences);
        adConfig = new AdConfig(preferences);
        adStatsConfig = new AdStatsConfig(preferences);
        privacyConfig = new PrivacyConfig(preferences);
        serverConfig = new ServerConfig(preferences);
        deviceConfig = new DeviceConfig(context, preferences);
        settingsConfig = new SettingsConfig(preferences);
        settingsVersionConfig = new SettingsVersionConfig(preferences);
        blockingConfig = new BlockingConfig(preferences);
    }

    public ClientConfig clientConfig() {
        return clientConfig;
    }

    /** Opt-in (consent) state. */
    public OptInConfig getOptInConfig() {
        return optInConfig;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    /** Ad statistics: the interstitial request counter. */
    public AdStatsConfig getAdStatsConfig() {
        return adStatsConfig;
    }

    public PrivacyConfig getPrivacyConfig() {
        return privacyConfig;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

    /** The user's call-screen settings. */
    public SettingsConfig getSettingsConfig() {
        return settingsConfig;
    }

    /** Version id of the user's settings. */
    public SettingsVersionConfig getSettingsVersionConfig() {
        return settingsVersionConfig;
    }

    /** Call blocking: the active block profile. */
    public BlockingConfig getBlockingConfig() {
        return blockingConfig;
    }
}
