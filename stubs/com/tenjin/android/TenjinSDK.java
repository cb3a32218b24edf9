// Stand-in for the attribution SDK that ThirdPartyLibraries reaches by reflection (outside code, not
// served here): only the members the reflection calls. It keeps its state in its preferences file
// "attribution_standin": the install's attribution as its server would answer it (keys "param.NAME",
// for example "param.campaign_id"), and what it received: "apiKey", "optIn", "connects" (a count) and
// "events" (the event names, one a line). connect() hands the attribution to the deeplink callback:
// clicked when there is any, first session on the first connect.
package com.tenjin.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class TenjinSDK {
    private static final String sdkVersion = "stand-in 1";
    private static TenjinSDK instance;

    private final Context context;
    private final String apiKey;
    private final SharedPreferences prefs;
    private Callback deeplinkCallback;

    private TenjinSDK(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
        this.prefs = context.getSharedPreferences("attribution_standin", Context.MODE_PRIVATE);
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext || !instance.apiKey.equals(apiKey)) {
            instance = new TenjinSDK(appContext, apiKey);
        }
        return instance;
    }

    public void getDeeplink(Callback callback) {
        deeplinkCallback = callback;
    }

    public void optIn() {
        prefs.edit().putBoolean("optIn", true).apply();
    }

    public void connect() {
        int connects = prefs.getInt("connects", 0);
        prefs.edit().putString("apiKey", apiKey).putInt("connects", connects + 1).apply();
        if (deeplinkCallback != null) {
            Map<String, String> params = new HashMap<>();
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (entry.getKey().startsWith("param.")) {
                    params.put(entry.getKey().substring("param.".length()), String.valueOf(entry.getValue()));
                }
            }
            deeplinkCallback.onSuccess(!params.isEmpty(), connects == 0, params);
        }
    }

    public void eventWithName(String name) {
        prefs.edit().putString("events", prefs.getString("events", "") + name + "\n").apply();
    }
}
