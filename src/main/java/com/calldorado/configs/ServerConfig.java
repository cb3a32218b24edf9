package com.calldorado.configs;

import android.content.SharedPreferences;

/** Values the server sets: third-party switches, required conditions and the third-party app id. */
public class ServerConfig extends ConfigPart {
    ServerConfig(SharedPreferences prefs) {
        super(prefs);
    }

    public boolean isUmlautEnabled() {
        return prefs.getBoolean("umlautEnabled", false);
    }

    public boolean isConnectivityTestEnabled() {
        return prefs.getBoolean("connectivityTestEnabled", false);
    }

    public boolean isCoverageMapperEnabled() {
        return prefs.getBoolean("coverageMapperEnabled", false);
    }

    public boolean isVoiceServiceEnabled() {
        return prefs.getBoolean("voiceServiceEnabled", false);
    }

    public boolean isAppUsageEnabled() {
        return prefs.getBoolean("appUsageEnabled", false);
    }

    public boolean isTrafficAnalyzerEnabled() {
        return prefs.getBoolean("trafficAnalyzerEnabled", false);
    }

    public boolean isWifiScanEnabled() {
        return prefs.getBoolean("wifiScanEnabled", false);
    }

    public boolean isBackgroundTestEnabled() {
        return prefs.getBoolean("backgroundTestEnabled", false);
    }

    public boolean isTracerouteEnabled() {
        return prefs.getBoolean("tracerouteEnabled", false);
    }

    public boolean isTenjinEnabled() {
        return prefs.getBoolean("tenjinEnabled", false);
    }

    /** Comma-separated names of the conditions that must be accepted. */
    public String getRequiredConditions() {
        return prefs.getString("requiredConditions", "");
    }

    public boolean hasTenjinRun() {
        return prefs.getBoolean("tenjinHasRun", false);
    }

    public void setTenjinHasRun(boolean tenjinHasRun) {
        prefs.edit().putBoolean("tenjinHasRun", tenjinHasRun).apply();
    }

    public void setTenjinCampaignId(String campaignId) {
        prefs.edit().putString("tenjinCampaignId", campaignId).apply();
    }

    public String getThirdPartyAppId() {
        return prefs.getString("thirdPartyAppId", "");
    }

    /** Where the user's settings are sent; empty sends nothing. */
    public String getSettingsUrl() {
        return prefs.getString("settingsUrl", "");
    }
}
