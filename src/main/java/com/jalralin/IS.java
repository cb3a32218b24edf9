package com.jalralin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The library's persisted settings: the install GUID and the service switches.
 */
public class IS {
    public static final String CONNECTIVITY_TEST = "connectivity_test";
    public static final String CONNECTIVITY_TEST_TRACEROUTE = "connectivity_test_traceroute";
    public static final String COVERAGE_MAPPER = "coverage_mapper";
    public static final String VOICE_SERVICE = "voice_service";
    public static final String APP_USAGE = "app_usage";
    public static final String TRAFFIC_ANALYZER = "traffic_analyzer";
    public static final String WIFI_SCAN = "wifi_scan";
    public static final String BACKGROUND_TEST = "background_test";

    private static final String PREFS = "insight_settings";
    private static final String GUID = "guid";

    private final SharedPreferences prefs;

    public IS(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Made on first use and kept for the life of the install. */
    public synchronized String getGuid() {
        String guid = prefs.getString(GUID, null);
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            prefs.edit().putString(GUID, guid).commit();
        }
        return guid;
    }

    public void setConnectivityTestTracerouteEnabled(boolean enabled) {
        setEnabled(CONNECTIVITY_TEST_TRACEROUTE, enabled);
    }

    public void setEnabled(String service, boolean enabled) {
        prefs.edit().putBoolean(service, enabled).apply();
    }

    /** A switch never set is off. */
    public boolean isEnabled(String service) {
        return prefs.getBoolean(service, false);
    }
}
