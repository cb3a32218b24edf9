package com.calldorado.configs;

import android.content.SharedPreferences;

/** Client (host app) settings for ads. */
public class ClientConfig extends ConfigPart {
    ClientConfig(SharedPreferences prefs) {
        super(prefs);
    }

    public boolean isAdEventReportingEnabled() {
        return prefs.getBoolean("adEventReportingEnabled", false);
    }

    /** False when the user is premium: no ads are shown. */
    public boolean isAdsEnabled() {
        return prefs.getBoolean("adsEnabled", true);
    }

    /** The clickable zone of a native ad view. */
    public int getNativeAdClickZone() {
        return prefs.getInt("nativeAdClickZone", 0);
    }

    /** The layout style a native ad view is built with. */
    public int getNativeAdLayoutStyle() {
        return prefs.getInt("nativeAdLayoutStyle", 0);
    }
}
