package com.calldorado.configs;

import android.content.SharedPreferences;

/** Ad statistics: how many interstitials were requested. */
public class AdStatsConfig extends ConfigPart {
    AdStatsConfig(SharedPreferences prefs) {
        super(prefs);
    }

    public int nqu() {
        return prefs.getInt("interstitialRequests", 0);
    }

    public void BTZ(int interstitialRequests) {
        prefs.edit().putInt("interstitialRequests", interstitialRequests).apply();
    }
}
