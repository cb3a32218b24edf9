package com.calldorado.sdk.framework;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

/**
 * Device identity and build facts for the device row and the logs, and the small reports sent to
 * the reporting endpoint: the host's string parameter and the session report.
 */
class DataSender {
    private static final String LOG_TAG = "TUDataSender";
    private static final String PARAM_KEY = "StringParameter";
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su"};

    /**
     * The device UID kept in preferences; a new random one is made when none is stored or the
     * stored one is older than the configured refresh frequency (seconds).
     */
    static synchronized String getUid(Context context) {
        String uid = PreferenceStore.getStoredDeviceId(context);
        long created = PreferenceStore.getLong(context, PreferenceStore.DEVICE_ID_TIME_KEY);
        long refresh = RemoteConfiguration.getInstance(context).getUidRefreshFrequency();
        long now = System.currentTimeMillis();
        if (uid == null || (refresh > 0 && now - created > refresh * 1000)) {
            uid = UUID.randomUUID().toString();
            PreferenceStore.putString(context, PreferenceStore.DEVICE_ID_KEY, uid);
            PreferenceStore.putLong(context, PreferenceStore.DEVICE_ID_TIME_KEY, now);
        }
        return uid;
    }

    static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    static String getBuildId() {
        return Build.ID;
    }

    // The D3 (os) column of the device row.
    static String getDeviceType() {
        return "Android";
    }

    // A UUID made from the build's identity, the same on every call on one device build.
    static String getDeviceUuid() {
        String identity = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return UUID.nameUUIDFromBytes(identity.getBytes()).toString();
    }

    static String getCpuAbi() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * A static String field of android.os.Build by name ("BOARD", "BRAND", "HOST", ...); a name
     * Build does not have gives the half-min sentinel text.
     */
    static String getBuildProperty(String name) {
        try {
            return String.valueOf(Build.class.getField(name).get(null));
        } catch (Exception e) {
            return QosDefaults.getHalfMinSentinelText();
        }
    }

    // Language (TD16) and country (TD17) of the default locale.
    static String getTd16() {
        return Locale.getDefault().getLanguage();
    }

    static String getTd17() {
        return Locale.getDefault().getCountry();
    }

    // The user agent (TD26) of the default HTTP stack.
    static String getDefaultUserAgent() {
        String agent = System.getProperty("http.agent");
        return agent == null ? "" : agent;
    }

    // 1 when an su binary or Superuser app is present, else 0 (TD21).
    static int getRootedFlag(Context context) {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return 1;
            }
        }
        return 0;
    }

    static int getSimSlotIndex(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return QosDefaults.getHalfMinSentinel();
        }
        return SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId());
    }

    static String getSimSpecificCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return QosDefaults.getHalfMinSentinelText();
        }
        CharSequence name = tm.getSimSpecificCarrierIdName();
        return name == null ? QosDefaults.getHalfMinSentinelText() : name.toString();
    }

    // The MNC part of the SIM operator (digits after the 3-digit MCC).
    static String getSimMnc(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        if (operator == null || operator.length() < 5) {
            return QosDefaults.getHalfMinSentinelText();
        }
        return operator.substring(3);
    }

    static int getSimCount(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return 0;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? tm.getActiveModemCount() : tm.getPhoneCount();
    }

    // The device row stores the 6 GHz support flag and the band code in these two slots.
    static int getWifiVendorId(WifiManagerHelper wifi) {
        try {
            return wifi.is6GHzBandSupported() ? 1 : 0;
        } catch (Exception e) {
            return QosDefaults.getHalfMinSentinel();
        }
    }

    static String getWifiChipsetName(WifiManagerHelper wifi) {
        try {
            return wifi.getBandSupportCode();
        } catch (Exception e) {
            return QosDefaults.getHalfMinSentinelText();
        }
    }

    static int getAppStandByBucket(Context context) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return QosDefaults.getHalfMinSentinel();
        }
        return usm.getAppStandbyBucket();
    }

    static long getSystemUptimeMillis() {
        return SystemClock.elapsedRealtime();
    }

    static String getParamKey() {
        return PARAM_KEY;
    }

    static String getDefaultEndpoint() {
        return RemoteConfiguration.getInstance(FrameworkState.getAppContext()).getConnectionChangeReportingUrl();
    }

    /**
     * Stores the host's string parameter and sends it with the device UID, when the configuration
     * enables string parameters.
     */
    static void sendParam(Context context, String key, String value) {
        if (!RemoteConfiguration.getInstance(context).isStringParameterEnabled()) {
            return;
        }
        PreferenceStore.putString(context, key, value);
        post(context, getDefaultEndpoint(), key, value);
    }

    static void clearParam(Context context, String key) {
        PreferenceStore.remove(context, key);
        post(context, getDefaultEndpoint(), key, "");
    }

    // Queues the session report (device UID and the stored string parameter) to the endpoint.
    static void scheduleSend(final Context context, final String endpoint) {
        NetworkQueue2.enqueue(new Runnable() {
            @Override
            public void run() {
                post(context, endpoint, PARAM_KEY, PreferenceStore.getString(context, PARAM_KEY));
            }
        }, "_DS");
    }

    private static boolean post(Context context, String endpoint, String key, String value) {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("uid", getUid(context));
            body.put("sdkVersion", DatabaseConfig.getSdkVersion());
            body.put("timestamp", System.currentTimeMillis());
            body.put(key, value == null ? "" : value);
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "YOUR_AUTHORIZATION_TOKEN");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, LOG_TAG, "Send to " + endpoint + " failed: " + e.getMessage(), e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
