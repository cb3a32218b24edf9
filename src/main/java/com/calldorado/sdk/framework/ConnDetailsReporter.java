package com.calldorado.sdk.framework;

import android.content.Context;
import android.location.Location;

import org.json.JSONObject;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports a Wi-Fi (BSSID/SSID) or mobile (cell) connection, with the last known location, to the
 * connection-change reporting URL. Reports of one kind are spaced by the configured delta.
 */
class ConnDetailsReporter implements Runnable {
    private static final String TAG = "TNAT_ConnReporter";
    private static final String LAST_WIFI_REPORT_KEY = "LastWifiConnectionReport";
    private static final String LAST_CELL_REPORT_KEY = "LastCellConnectionReport";

    private final boolean onWifi;
    private final boolean hasUsageStatsPermission;
    private final Context context;
    private final long timestamp;
    private final JSONObject details = new JSONObject();

    ConnDetailsReporter(boolean hasUsageStatsPermission, String bssid, String ssid, Context context, long timestamp) {
        this(true, hasUsageStatsPermission, context, timestamp);
        put("bssid", bssid);
        put("ssid", ssid);
    }

    ConnDetailsReporter(boolean hasUsageStatsPermission, long cid, int lac, String mcc, String mnc, int rssi,
                        String networkName, Context context, long timestamp) {
        this(false, hasUsageStatsPermission, context, timestamp);
        put("cid", cid);
        put("lac", lac);
        put("mcc", mcc);
        put("mnc", mnc);
        put("rssi", rssi);
        put("networkName", networkName);
    }

    private ConnDetailsReporter(boolean onWifi, boolean hasUsageStatsPermission, Context context, long timestamp) {
        this.onWifi = onWifi;
        this.hasUsageStatsPermission = hasUsageStatsPermission;
        this.context = context;
        this.timestamp = timestamp;
    }

    private void put(String key, Object value) {
        try {
            details.put(key, value);
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, e.getMessage(), e);
        }
    }

    /**
     * True when at least the configured delta (the foreground one while the app is in the
     * foreground) has passed since the last report of this kind.
     */
    static boolean shouldReport(Context context, boolean onWifi, long timestamp) {
        RemoteConfiguration config = RemoteConfiguration.getInstance(context);
        boolean foreground = !AppBackgroundCheck.isInBackground();
        long delta;
        if (onWifi) {
            delta = foreground ? config.getForegroundConnectionChangeWifiDelta() : config.getConnectionChangeWifiDelta();
        } else {
            delta = foreground ? config.getForegroundConnectionChangeCellDelta() : config.getConnectionChangeCellDelta();
        }
        long last = PreferenceStore.getLong(context, onWifi ? LAST_WIFI_REPORT_KEY : LAST_CELL_REPORT_KEY);
        return timestamp - last >= delta;
    }

    boolean isReportEnabled() {
        RemoteConfiguration config = RemoteConfiguration.getInstance(context);
        return config.isConnectionChangeReportingEnabled()
                && (onWifi || config.isConnectionChangeReportingCellularEnabled());
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            RemoteConfiguration config = RemoteConfiguration.getInstance(context);
            put("uid", DataSender.getUid(context));
            put("timestamp", timestamp);
            put("connectionType", onWifi ? "wifi" : "mobile");
            put("usageStatsPermission", hasUsageStatsPermission);
            Location location = GoogleLocationService.getLastKnownLocation();
            if (location != null) {
                put("latitude", round(location.getLatitude(), config.getLocationDecimalPrecision()));
                put("longitude", round(location.getLongitude(), config.getLocationDecimalPrecision()));
            }
            connection = (HttpURLConnection) new URL(config.getConnectionChangeReportingUrl()).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            if (config.isAuthRequired()) {
                connection.setRequestProperty("Authorization", "YOUR_AUTHORIZATION_TOKEN");
            }
            OutputStream out = connection.getOutputStream();
            out.write(details.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                PreferenceStore.putLong(context, onWifi ? LAST_WIFI_REPORT_KEY : LAST_CELL_REPORT_KEY, timestamp);
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Connection report failed: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // A precision that is not configured (Integer.MIN_VALUE) or negative leaves the value as it is.
    private static double round(double value, int decimals) {
        if (decimals < 0) {
            return value;
        }
        return new BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
