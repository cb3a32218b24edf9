package com.calldorado.configs;

import android.content.SharedPreferences;

/** The device's advertising id and whether ad tracking is allowed. */
public class AdConfig extends ConfigPart {
    AdConfig(SharedPreferences prefs) {
        super(prefs);
    }

    public String getAdvertisingId() {
        return prefs.getString("advertisingId", null);
    }

    public void setAdvertisingId(String advertisingId) {
        prefs.edit().putString("advertisingId", advertisingId).apply();
    }

    public void setAdTrackingEnabled(boolean adTrackingEnabled) {
        prefs.edit().putBoolean("adTrackingEnabled", adTrackingEnabled).apply();
    }
}
