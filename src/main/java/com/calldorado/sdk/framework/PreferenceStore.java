package com.calldorado.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The framework's main preference file ("TUConfiguration"; PreferenceStore2 keeps the separate
 * "TUConfigurationV2" file). Reads return their default (null, 0, false) on a null context or an
 * exception; writes raise the Logger error flag on failure.
 */
/*package*/ final class PreferenceStore {

    private static final String PREFS_NAME = "TUConfiguration";
    private static final String LOG_TAG = "TNAT_INTERNAL_Pref1";

    // The one key of the deployment key; TokenChecker removes it by this literal.
    private static final String DEPLOYMENT_KEY = "DeploymentKey";
    private static final String API_KEY = "ApiKey";
    private static final String API_KEY_FAILURE_TIME_KEY = "ApiKeyFailureTime";
    private static final String LAST_DK_STATUS_KEY = "LastDkStatus";
    private static final String LAST_DK_FAILURE_TIME_KEY = "LastDkFailureTime";
    private static final String DB_VERSION_KEY = "DbVersion";
    private static final String NAT_CLASS_NAME_KEY = "NatClassName";
    private static final String CONFIG_HASH_KEY = "ConfigHash";
    private static final String INIT_ID_KEY = "InitId";
    private static final String LAST_INIT_TIME_KEY = "LastInitTime";
    // Comma-separated SDK ids: those that asked to start here, the server's priority order
    // (TokenChecker writes it), and the started ones in that order (refreshSdkIds).
    private static final String SDK_ID_LIST_KEY = "InitializationSDKIdList";
    private static final String PRIORITY_SDK_ID_LIST_KEY = "PrioritySDKIdList";
    private static final String PENDING_SDK_ID_LIST_KEY = "PendingSDKIdList";

    // The device UID that DataSender makes and refreshes, and its creation time.
    static final String DEVICE_ID_KEY = "DeviceUID";
    static final String DEVICE_ID_TIME_KEY = "DeviceUIDTime";

    private PreferenceStore() {
    }

    /**
     * Default refresh period of the device UID (one day, in seconds) when the stored configuration
     * has none. Needs no Context: RemoteConfiguration reads it while its class loads.
     */
    static long getDefaultUidRefresh() {
        return 24L * 60 * 60;
    }

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static String getString(Context context, String key) {
        if (context == null) return null;
        try {
            return getPreferences(context).getString(key, null);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Error getting the " + key + " preference", e);
            return null;
        }
    }

    static boolean putString(Context context, String key, String value) {
        if (context == null) return false;
        try {
            return getPreferences(context).edit().putString(key, value).commit();
        } catch (Exception e) {
            Logger.setErrorFlag(true);
            Logger.error(LOG_TAG, "Error setting the " + key + " Preference with: " + value, e);
            return false;
        }
    }

    static long getLong(Context context, String key) {
        if (context == null) return 0;
        try {
            return getPreferences(context).getLong(key, 0);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Error getting the " + key + " preference", e);
            return 0;
        }
    }

    static boolean putLong(Context context, String key, long value) {
        if (context == null) return false;
        try {
            return getPreferences(context).edit().putLong(key, value).commit();
        } catch (Exception e) {
            Logger.setErrorFlag(true);
            Logger.error(LOG_TAG, "Error setting the " + key + " Preference with: " + value, e);
            return false;
        }
    }

    static boolean getBoolean(Context context, String key) {
        if (context == null) return false;
        try {
            return getPreferences(context).getBoolean(key, false);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Error getting the " + key + " preference", e);
            return false;
        }
    }

    static boolean putBoolean(Context context, String key, boolean value) {
        if (context == null) return false;
        try {
            return getPreferences(context).edit().putBoolean(key, value).commit();
        } catch (Exception e) {
            Logger.setErrorFlag(true);
            Logger.error(LOG_TAG, "Error setting the " + key + " Preference with: " + value, e);
            return false;
        }
    }

    static boolean remove(Context context, String key) {
        if (context == null) return false;
        try {
            return getPreferences(context).edit().remove(key).commit();
        } catch (Exception e) {
            Logger.setErrorFlag(true);
            Logger.error(LOG_TAG, "Error removing the " + key + " Preference", e);
            return false;
        }
    }

    static String getStoredDeviceId(Context context) {
        return getString(context, DEVICE_ID_KEY);
    }

    static String getDeploymentKey(Context context) {
        return getString(context, DEPLOYMENT_KEY);
    }

    static boolean setDeploymentKey(Context context, String deploymentKey) {
        return putString(context, DEPLOYMENT_KEY, deploymentKey);
    }

    static String getStoredApiKey(Context context) {
        return getString(context, API_KEY);
    }

    static boolean saveApiKey(Context context, String apiKey) {
        return putString(context, API_KEY, apiKey);
    }

    static String getApiKeyFailureTime(Context context) {
        return getString(context, API_KEY_FAILURE_TIME_KEY);
    }

    static boolean setApiKeyFailureTime(Context context, String failureTime) {
        return putString(context, API_KEY_FAILURE_TIME_KEY, failureTime);
    }

    static boolean setLastDkStatus(Context context, int status) {
        return putLong(context, LAST_DK_STATUS_KEY, status);
    }

    static boolean setLastDkFailureTime(Context context, String failureTime) {
        return putString(context, LAST_DK_FAILURE_TIME_KEY, failureTime);
    }

    /** The last deployment-key failure time in ms, or -1 when none is stored. */
    static long getLastDkFailureTime(Context context) {
        String failureTime = getString(context, LAST_DK_FAILURE_TIME_KEY);
        return TextUtils.isEmpty(failureTime) ? -1 : Long.parseLong(failureTime);
    }

    private static ArrayList<String> getIdList(Context context, String key) {
        String ids = getString(context, key);
        return TextUtils.isEmpty(ids) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids.split("\\s*,\\s*")));
    }

    static ArrayList<String> getSdkIdList(Context context) {
        return getIdList(context, SDK_ID_LIST_KEY);
    }

    static boolean setSdkIdList(Context context, ArrayList<String> sdkIds) {
        return putString(context, SDK_ID_LIST_KEY, TextUtils.join(",", sdkIds));
    }

    /** Orders the SDK id list by the priority list (ids it does not name last) into the pending list. */
    static boolean refreshSdkIds(Context context) {
        ArrayList<String> sdkIds = getSdkIdList(context);
        ArrayList<String> pending = new ArrayList<>();
        for (String id : getIdList(context, PRIORITY_SDK_ID_LIST_KEY)) {
            if (sdkIds.remove(id)) pending.add(id);
        }
        pending.addAll(sdkIds);
        return putString(context, PENDING_SDK_ID_LIST_KEY, TextUtils.join(",", pending));
    }

    static ArrayList<String> getPendingInitIds(Context context) {
        return getIdList(context, PENDING_SDK_ID_LIST_KEY);
    }

    /** Whether the SDK sdkId, starting as initId, is the first pending one (or none is pending). */
    static boolean isInitIdValid(Context context, int sdkId, int initId) {
        ArrayList<String> pending = getPendingInitIds(context);
        return initId == sdkId && (pending.isEmpty() || pending.get(0).equals(String.valueOf(sdkId)));
    }

    static void clearInitState(Context context) {
        for (String key : new String[]{SDK_ID_LIST_KEY, PENDING_SDK_ID_LIST_KEY, INIT_ID_KEY, LAST_DK_FAILURE_TIME_KEY}) {
            remove(context, key);
        }
    }

    static boolean setDbVersion(Context context, int dbVersion) {
        return putLong(context, DB_VERSION_KEY, dbVersion);
    }

    /**
     * The id (DatabaseConfig.getDbVersion) of the SDK that last started a session with this data,
     * as NatManager stores it with setDbVersion; -1 when none has.
     */
    static int getDkInitId(Context context) {
        if (context == null) return -1;
        return (int) getPreferences(context).getLong(DB_VERSION_KEY, -1);
    }

    /**
     * The id of the SDK whose start is in progress (SDKStandard's start checks); -1 when none is.
     */
    static int getInitId(Context context) {
        if (context == null) return -1;
        return (int) getPreferences(context).getLong(INIT_ID_KEY, -1);
    }

    static boolean setInitId(Context context, int initId) {
        return putLong(context, INIT_ID_KEY, initId);
    }

    static boolean setLastInitTime(Context context, long time) {
        return putLong(context, LAST_INIT_TIME_KEY, time);
    }

    static boolean setNatClassName(Context context, String className) {
        return putString(context, NAT_CLASS_NAME_KEY, className);
    }

    static boolean saveConfigHash(Context context, String hash) {
        return putString(context, CONFIG_HASH_KEY, hash);
    }

    static String getConfigHash(Context context) {
        return getString(context, CONFIG_HASH_KEY);
    }

    /** The number of active SIM subscriptions; 0 without phone-state permission. */
    static int getSimCount(Context context) {
        if (context == null) return 0;
        try {
            SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
            return subscriptionManager == null ? 0 : subscriptionManager.getActiveSubscriptionInfoCount();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Whether more than one SIM subscription is active; false without phone-state permission. */
    static boolean isMultiSim(Context context) {
        return getSimCount(context) > 1;
    }

    /** The number of SIM slots (modems) the phone has. */
    static int getSimSlotCount(Context context) {
        TelephonyManager telephonyManager = context == null ? null : context.getSystemService(TelephonyManager.class);
        return telephonyManager == null ? 0 : telephonyManager.getPhoneCount();
    }
}
