package com.calldorado.configs;

import android.content.SharedPreferences;

/** The version id of the user's settings, raised on each change. */
public class SettingsVersionConfig extends ConfigPart {
    SettingsVersionConfig(SharedPreferences prefs) {
        super(prefs);
    }

    public int getSettingsVersionId() {
        return prefs.getInt("settingsVersionId", 0);
    }

    public void setSettingsVersionId(int settingsVersionId) {
        prefs.edit().putInt("settingsVersionId", settingsVersionId).apply();
    }
}
