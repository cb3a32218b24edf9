package com.calldorado.configs;

import android.content.SharedPreferences;

import com.calldorado.ui.settings.data_models.Setting;
import com.calldorado.ui.settings.data_models.SettingFlag;

/** The user's call-screen settings; every one is on until changed. */
public class SettingsConfig extends ConfigPart {
    SettingsConfig(SharedPreferences prefs) {
        super(prefs);
    }

    /** The current settings. */
    public Setting getSetting() {
        return new Setting(prefs.getBoolean("redial", true), prefs.getBoolean("redial_in_contacts", true),
                prefs.getBoolean("missed_call", true), prefs.getBoolean("missed_call_in_contacts", true),
                prefs.getBoolean("completed_call", true), prefs.getBoolean("completed_call_in_contacts", true),
                prefs.getBoolean("unknown_caller", true), prefs.getBoolean("location_enabled", true),
                prefs.getBoolean("tutorials_enabled", true), prefs.getBoolean("notifications_enabled", true));
    }

    /** The source of the last change, as its {@link SettingFlag} number; 0 before any change. */
    public int getSettingFlag() {
        return prefs.getInt("settingFlag", 0);
    }

    /** Saves the settings and where the change came from. */
    public void saveSetting(Setting setting, SettingFlag flag) {
        prefs.edit()
                .putBoolean("redial", setting.isNoAnswer())
                .putBoolean("redial_in_contacts", setting.isNoAnswerInContacts())
                .putBoolean("missed_call", setting.isMissedCall())
                .putBoolean("missed_call_in_contacts", setting.isMissedCallInContacts())
                .putBoolean("completed_call", setting.isCompletedCall())
                .putBoolean("completed_call_in_contacts", setting.isCompletedCallInContacts())
                .putBoolean("unknown_caller", setting.isUnknownCaller())
                .putBoolean("location_enabled", setting.isLocationEnabled())
                .putBoolean("tutorials_enabled", setting.isTutorialsEnabled())
                .putBoolean("notifications_enabled", setting.isNotificationsEnabled())
                .putInt("settingFlag", flag.getSource())
                .apply();
    }
}
