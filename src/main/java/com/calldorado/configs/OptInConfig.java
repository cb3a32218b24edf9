package com.calldorado.configs;

import android.content.SharedPreferences;

/** The user's opt-in, for the original opt-in flow and for the newer one. */
public class OptInConfig extends ConfigPart {
    OptInConfig(SharedPreferences prefs) {
        super(prefs);
    }

    /** Opt-in accepted in the original flow. */
    public boolean isOptInAccepted() {
        return prefs.getBoolean("optInAccepted", false);
    }

    /** Opt-in accepted in the newer flow. */
    public boolean isNewOptInAccepted() {
        return prefs.getBoolean("newOptInAccepted", false);
    }
}
