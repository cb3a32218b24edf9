package com.calldorado.configs;

import android.content.SharedPreferences;

/** Ad statistics: how many interstitials were requested. */
public class AdStatsConfig extends ConfigPart {
    AdStatsConfig(SharedPreferences prefs) {
        super(prefs);
    }

    public int getInterstitialRequests() {
        return prefs.getInt("interstitialRequests", 0);
    }

    public void setInterstitialRequests(int interstitialRequests) {
        prefs.edit().putInt("interstitialRequests", interstitialRequests).apply();
    }
}
