package com.jalralin.internal;

import android.content.Context;
import android.util.Log;

import com.jalralin.InsightCore;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Finds the provider of the current connection. The online lookup (the config's ISP lookup URL)
 * runs in the background and its answer is kept per network (Wi-Fi access point or mobile
 * operator), so a later call for the same network gets it without asking again.
 */
class IspInfoHelper {
    private static final String LOG_TAG = "isp";
    private static final int TIMEOUT_MILLIS = 10000;
    private static IspInfoHelper instance;

    private final Map<String, IspInfo> answers = new HashMap<>();
    private final Set<String> pending = new HashSet<>();

    private IspInfoHelper(Context context) {
    }

    static synchronized IspInfoHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IspInfoHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** Only a connected network has a provider to look up. */
    static boolean needsLookup(NetworkType connectionType) {
        return connectionType != NetworkType.None && connectionType != NetworkType.Unknown;
    }

    /**
     * The kept answer for this network if there is one; otherwise what the device knows (the
     * operator name on mobile), and with lookup set, an online lookup is started for later calls.
     */
    synchronized IspInfo getIspInfo(RadioInfo radioInfo, WifiInfo wifiInfo, boolean lookup) {
        final String key = radioInfo.ConnectionType == NetworkType.WiFi
                ? "wifi:" + wifiInfo.Bssid + wifiInfo.Ssid
                : radioInfo.ConnectionType + ":" + radioInfo.OperatorCode;
        IspInfo known = answers.get(key);
        if (known != null) {
            return known;
        }
        IspInfo local = new IspInfo();
        if (radioInfo.ConnectionType == NetworkType.Mobile) {
            local.IspName = radioInfo.OperatorName;
        }
        final String url = InsightCore.getInsightConfig().getIspLookupUrl();
        if (lookup && !url.isEmpty() && pending.add(key)) {
            ThreadPools.getInstance().getExecutor().execute(() -> {
                IspInfo answer = query(url);
                synchronized (IspInfoHelper.this) {
                    pending.remove(key);
                    if (answer != null) {
                        answers.put(key, answer);
                    }
                }
            });
        }
        return local;
    }

    /** GET the lookup URL; it answers JSON {"ip": ..., "isp": ...} for the asking address. */
    private static IspInfo query(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            IspInfo info = new IspInfo();
            info.IspName = json.optString("isp");
            info.PublicIp = json.optString("ip");
            info.SuccessfulIspLookup = true;
            return info;
        } catch (Exception e) {
            Log.d(LOG_TAG, "ISP lookup failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
