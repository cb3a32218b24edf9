package com.calldorado.configs;

import android.content.Context;
import android.content.SharedPreferences;

/** This installation's identity. */
public class DeviceConfig extends ConfigPart {
    private final String packageName;

    DeviceConfig(Context context, SharedPreferences prefs) {
        super(prefs);
        this.packageName = context.getPackageName();
    }

    /** The app id; the app's package name until one is stored. */
    public String getAppId() {
        return prefs.getString("appId", packageName);
    }
}
