package com.calldorado.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The configuration store over its own SharedPreferences file. clearCache drops the stored
 * configuration, as when the SDK state is reset.
 */
/*package*/ final class CacheCleaner implements ConfigStorage {

    private static final String PREFS_NAME = "TUConfigurationStore";

    private final SharedPreferences preferences;

    CacheCleaner(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static void clearCache(Context context) {
        new CacheCleaner(context).clearAll();
    }

    @Override
    public String getValue(String key) {
        return preferences.getString(key, null);
    }

    @Override
    public void putValue(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    @Override
    public void clearAll() {
        preferences.edit().clear().commit();
    }
}
