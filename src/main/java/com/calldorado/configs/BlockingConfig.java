package com.calldorado.configs;

import android.content.SharedPreferences;

/** Call blocking: which block profile is active. */
public class BlockingConfig extends ConfigPart {
    BlockingConfig(SharedPreferences prefs) {
        super(prefs);
    }

    public int getActiveBlockProfile() {
        return prefs.getInt("activeBlockProfile", 0);
    }
}
