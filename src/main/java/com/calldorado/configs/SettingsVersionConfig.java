package com.calldorado.configs;

import android.content.SharedPreferences;

/** The version id of the user's settings, raised on each change. */
public class SettingsVersionConfig extends ConfigPart {
    SettingsVersionConfig(SharedPreferences prefs) {
        super(prefs);
    }

    public int OPt() {
        return prefs.getInt("settingsVersionId", 0);
    }

    public void H4z(int settingsVersionId) {
        prefs.edit().putInt("settingsVersionId", settingsVersionId).apply();
    }
}
