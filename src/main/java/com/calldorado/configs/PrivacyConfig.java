package com.calldorado.configs;

import android.content.SharedPreferences;

/** Consent state: CCPA, the QoS framework switch and the conditions the user accepted. */
public class PrivacyConfig extends ConfigPart {
    PrivacyConfig(SharedPreferences prefs) {
        super(prefs);
    }

    public boolean isCcpaAccepted() {
        return prefs.getBoolean("ccpaAccepted", false);
    }

    public boolean isTutelaEnabled() {
        return prefs.getBoolean("tutelaEnabled", false);
    }

    /** Comma-separated names of the accepted conditions. */
    public String getAcceptedConditions() {
        return prefs.getString("acceptedConditions", "");
    }
}
