package com.calldorado.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Static helpers over the single "TUConfigurationV2" SharedPreferences file. Every read returns
 * its default on a null context or an exception. Every write returns false on a null context or an
 * exception and raises the Logger error flag.
 */
class PreferenceStore2 {
    private static final String PREFS_NAME = "TUConfigurationV2";
    // Key used for saving last export
    private static final String LAST_EXPORT_TIME_KEY = "Last_Export_Time";

    private static final String PENDING_EXPORT_KEY = "Pending_Export";
    private static final String LAST_EXPORT_ATTEMPT_KEY = "Last_Export_Attempt";
    private static final String LAST_EXPORT_FAILED_KEY = "LAST_EXPORT_FAILED";
    private static final String FIRST_SUCCESS_EXPORT_KEY = "FIRST_SUCCESS_EXPORT_AFTER_FAIL";

    private static final String ARCHIVING_IN_PROGRESS_KEY = "ARCHIVING_IN_PROGRESS";

    private static final String PASSIVE_TEST_COUNTER_KEY = "passiveTestCounter";

    private static final String KILL_SWITCH_KEY = "tut_Kill_Switch_Activated";
    private static final String ERROR_PERIOD_START_KEY = "tut_Error_Period_StartTime";
    private static final String ERROR_COUNT_IN_PERIOD_KEY = "tut_Error_Count_In_Period";

    private static final String LOCATION_THROUGHPUT_COUNTER_KEY = "locationThroughputTestCounter";
    private static final String LOCATION_SERVER_RESPONSE_COUNTER_KEY = "locationServerResponseTestCounter";

    // Key used for saving last DK check time
    private static final String LAST_DK_CHECK_TIME_KEY = "LAST_DK_CHECK_TIME_PREFERENCE";

    private static final String DB_FAILURE_KEY = "tut:DB_FAILURE_PREFERENCE";
    private static final String DB_CLEANUP_PENDING_KEY = "tut:DB_CLEANUP_PENDING_PREFERENCE";

    private static final String SDK_TIMESTAMP_KEY = "sdk_ts";

    // Key used to store the SDK state
    private static final String SDK_STATE_KEY = "tut_sdk_state";
    // Possible values for "SDK_STATE_KEY" above.

    static final String STATE_STARTING = "STARTING";
    static final String STATE_STARTED = "STARTED";
    static final String STATE_STOP = "STOP";
    static final String STATE_NOT_STARTED = "NOT_STARTED";

    /**
     * Used for logging
     */
    static String LOG_TAG = "TNAT_INTERNAL_Pref";


    private static String getPassiveTestCounterKey() {
        return PASSIVE_TEST_COUNTER_KEY;
    }

    /**
     * Wipes every key in the file, including SDK state and kill switch, so getSdkState reads
     * NOT_STARTED afterwards. Requires a non-null context.
     */
    static void clearPreferences(Context cont) {
        SharedPreferences prefs = cont.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    static long getLastPassiveTestTime(Context context) {
        return getPreferenceLong(context, getPassiveTestCounterKey());
    }

    static boolean setLastPassiveTestTime(Context context, long timeInSeconds) {
        return savePreferenceLong(context, getPassiveTestCounterKey(), timeInSeconds);
    }

    /**
     * Stored value is epoch seconds, written by updateSdkTimestamp. Zero or negative means "never
     * set".
     */
    static long getSdkTimestamp(Context context) {
        long sdkTimestamp = getPreferenceLong(context, SDK_TIMESTAMP_KEY);

        // Missing key and null context both read as 0 and end here.
        if (sdkTimestamp <= 0) {
            return QosDefaults.getMinSentinel();
        } else {
            long timestampInterval = FrameworkState.getConfig().sdkTimestampInterval;
            // Integer division truncates: stored 1000 with interval 300 gives 900. An interval of
            // 0 or less leaves the value unrounded.
            if (timestampInterval > 0) {
                // round down to a multiple of the interval
                sdkTimestamp = sdkTimestamp / timestampInterval * timestampInterval;
            }

            // Rounding can reach zero when the stored value is below the interval, e.g. 200 with
            // interval 300. That is reported as the sentinel, like an unset value.
            if (sdkTimestamp == 0) {
                sdkTimestamp = QosDefaults.getMinSentinel();
            }

            return sdkTimestamp;
        }
    }

    static boolean updateSdkTimestamp(Context context) {
        return savePreferenceLong(context, SDK_TIMESTAMP_KEY, UtilityFunctions.toEpochSeconds(System.currentTimeMillis()));
    }

    private static String getLastExportTimeKey() {
        return LAST_EXPORT_TIME_KEY;
    }

    /**
     * Simple mechanism for getting the last export time.
     *
     * @param context Context
     * @return long value stored for the last export time.
     * <p>If nothing is read from preferences zero will be returned.</p>
     */
    static long getLastExportTime(Context context) {
        return getPreferenceLong(context, getLastExportTimeKey());
    }

    /**
     * Simplest method to save the last export time stamp to preferences.
     *
     * @param context Context to be used
     * @return boolean value indicating success or failure of SharedPreferences commit operation.
     */
    static boolean setLastExportTime(Context context, long currentTimeInMillis) {
        return savePreferenceLong(context, getLastExportTimeKey(), currentTimeInMillis);
    }

    private static String getLastDkCheckTimeKey() {
        return LAST_DK_CHECK_TIME_KEY;
    }

    /**
     * Simple mechanism for getting the last DK check time.
     *
     * @param context Context
     * @return long value stored for the last DK check time.
     * <p>If nothing is read from preferences zero will be returned.</p>
     */
    static long getLastDkCheckTime(Context context) {
        return getPreferenceLong(context, getLastDkCheckTimeKey());
    }

    /**
     * Simplest method to save the last DK check time stamp to preferences.
     *
     * @param context Context to be used
     * @return boolean value indicating success or failure of SharedPreferences commit operation.
     */
    static boolean setLastDkCheckTime(Context context, long currentTimeInMillis) {
        return savePreferenceLong(context, getLastDkCheckTimeKey(), currentTimeInMillis);
    }

    private static String getPendingExportKey() {
        return PENDING_EXPORT_KEY;
    }

    private static String getLastExportAttemptKey() {
        return LAST_EXPORT_ATTEMPT_KEY;
    }

    /**
     * Simplest method to get Pending Export flag from preferences
     *
     * @param context Context to be used
     * @return the stored Pending Export flag, false if none is stored.
     */
    static boolean isPendingExport(Context context) {
        return getPreferenceBoolean(context, getPendingExportKey());
    }

    /**
     * Simplest method to save pending export flag to preferences.
     *
     * @param context Context to be used.
     * @param newPendingExport boolean value indicating new Pending Export flag.
     * @return boolean value indicating success or failure of SharedPreferences commit operation.
     */
    static boolean setPendingExport(Context context, boolean newPendingExport) {
        return savePreferenceBoolean(context, getPendingExportKey(), newPendingExport);
    }

    /**
     * Simplest method to get last export attempt time from preferences
     *
     * @param context Context to be used
     * @return long value representing last time export was attempted.
     */
    static long getLastExportAttempt(Context context) {
        return getPreferenceLong(context, getLastExportAttemptKey());
    }

    /**
     * Simplest method to save last export attempt time.
     *
     * @param context Context to be used.
     * @param lastExportAttempt long value indicating the attempt time
     * @return boolean value indicating success or failure of SharedPreferences commit operation.
     */
    static boolean setLastExportAttempt(Context context, long lastExportAttempt) {
        return savePreferenceLong(context, getLastExportAttemptKey(), lastExportAttempt);
    }

    private static String getArchivingInProgressKey() {
        return ARCHIVING_IN_PROGRESS_KEY;
    }

    /**
     * Simplest method to get flag for archival process in progress value from preferences
     *
     * @param context Context to be used
     * @return boolean value indicating whether export is currently being archived or not
     */
    static boolean isArchivingInProgress(Context context) {
        return getPreferenceBoolean(context, getArchivingInProgressKey());
    }

    /**
     * Simplest method to save the archival in progress flag.
     *
     * @param context Context to be used.
     * @param archivingInProgress boolean value indicating whether archival process is in progress
     * @return boolean value indicating success or failure of SharedPreferences commit operation.
     */
    static boolean setArchivingInProgress(Context context, boolean archivingInProgress) {
        // The in-memory flag is updated first and regardless of context, so it changes even when
        // the preference write fails.
        FrameworkState.setArchivePending(archivingInProgress);
        return savePreferenceBoolean(context, getArchivingInProgressKey(), archivingInProgress);
    }

    /**
     * Used to get Preferences Name
     *
     * @return PREFS_NAME
     */
    static String getPrefsName() {
        return PREFS_NAME;
    }


    /**
     * All save helpers use commit(), which writes on the calling thread before returning.
     */
    static boolean savePreferenceString(Context context, String key,
                                        String value) {

        if (context == null) {
            return false;
        }
        boolean successfullyWrittenToPrefs = true;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    getPrefsName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception ex) {
            String errorMessage = "Error setting the " + key + " Preference with: " + value;
            Logger.setErrorFlag(true);
            Logger.error(LOG_TAG, errorMessage, ex);
            successfullyWrittenToPrefs = false;
        }
        return successfullyWrittenToPrefs;
    }

    static boolean savePreferenceLong(Context context, String key, long value) {
        if (context == null) {
            return false;
        }
        boolean successfullyWrittenToPrefs = true;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    getPrefsName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.commit();
        } catch (Exception ex) {
            String errorMessage = "Error setting the " + key + " Preference with: " + value;
            Logger.setErrorFlag(true);
            Logger.log(LogLevel.ERROR.code, LOG_TAG, errorMessage, ex);
            successfullyWrittenToPrefs = false;
        }
        return successfullyWrittenToPrefs;
    }

    static boolean savePreferenceInt(Context context, String key, int value) {
        if (context == null) {
            return false;
        }
        boolean successfullyWrittenToPrefs = true;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    getPrefsName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        } catch (Exception ex) {
            String errorMessage = "Error setting the " + key + " Preference with: " + value;
            Logger.setErrorFlag(true);
            Logger.log(LogLevel.ERROR.code, LOG_TAG, errorMessage, ex);
            successfullyWrittenToPrefs = false;
        }
        return successfullyWrittenToPrefs;
    }

    static boolean savePreferenceBoolean(Context context, String key,
                                         boolean value) {
        if (context == null) {
            return false;
        }
        boolean successfullyWrittenToPrefs = true;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    getPrefsName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception ex) {
            String errorMessage = "Error setting the " + key + " Preference with: " + value;
            Logger.setErrorFlag(true);
            Logger.log(LogLevel.ERROR.code, LOG_TAG, errorMessage, ex);
            successfullyWrittenToPrefs = false;
        }
        return successfullyWrittenToPrefs;
    }

    static boolean savePreferenceStringList(Context context, String key,
                                            ArrayList<String> value) {
        if (context == null) {
            return false;
        }

        // The list is turned into JSON text and stored as a single string. getPreferenceStringList
        // parses it back.
        JSONArray jsonArray = new JSONArray(value);
        String jsonString = jsonArray.toString();

        boolean successfullyWrittenToPrefs = true;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    getPrefsName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, jsonString);
            editor.commit();
        } catch (Exception ex) {
            String errorMessage = "Error setting the " + key + " Preference with: " + value;
            Logger.setErrorFlag(true);
            Logger.error(LOG_TAG, errorMessage, ex);
            successfullyWrittenToPrefs = false;
        }
        return successfullyWrittenToPrefs;
    }

    /**
     * Stores a list of Double arrays as a JSON array of four-number arrays. Each array needs at
     * least four entries, or indexing throws and false is returned; entries past the fourth are
     * dropped. A null list fails the same way.
     */
    static boolean savePreferenceDoubleArrayList(Context context, String key, ArrayList<Double[]> value) {
        if (context == null) {
            return false;
        }

        boolean successfullyWrittenToPrefs = true;
        try {
            String jsonString;
            JSONArray jsonArray = new JSONArray();
            JSONArray jsonArraySubSection;

            int size = value.size();

            // An empty list is stored as "[]". getPreferenceDoubleArrayList reads that back as its
            // default value, not as an empty list.
            if (size != 0) {

                // Below API 19 the nested arrays are always built by hand.
                if (Build.VERSION.SDK_INT < 19) {

                    jsonArray = new JSONArray();

                    for (Double[] doubles : value) {
                        jsonArraySubSection = new JSONArray();
                        jsonArraySubSection.put(doubles[0]);
                        jsonArraySubSection.put(doubles[1]);
                        jsonArraySubSection.put(doubles[2]);
                        jsonArraySubSection.put(doubles[3]);
                        jsonArray.put(jsonArraySubSection);
                    }
                } else {

                    // Only the first element is inspected. If its text contains "Double", the
                    // arrays were not turned into nested JSON arrays, so the whole list is rebuilt
                    // by hand.
                    jsonArray = new JSONArray(value);
                    String firstItem = String.valueOf(jsonArray.get(0));
                    if (firstItem.contains("Double")) {
                        jsonArray = new JSONArray();
                        for (Double[] doubles : value) {
                            jsonArraySubSection = new JSONArray();
                            jsonArraySubSection.put(doubles[0]);
                            jsonArraySubSection.put(doubles[1]);
                            jsonArraySubSection.put(doubles[2]);
                            jsonArraySubSection.put(doubles[3]);
                            jsonArray.put(jsonArraySubSection);
                        }
                    }
                }
            }

            jsonString = jsonArray.toString();

            SharedPreferences prefs = context.getSharedPreferences(
                    getPrefsName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, jsonString);
            editor.commit();
        } catch (Exception ex) {
            String errorMessage = "Error setting the " + key + " Preference with: " + value;
            Logger.setErrorFlag(true);
            Logger.error(LOG_TAG, errorMessage, ex);
            successfullyWrittenToPrefs = false;
        }
        return successfullyWrittenToPrefs;
    }

    /**
     * A key stored under another type makes the typed getter throw ClassCastException. This and
     * the other getters catch that and return the default.
     */
    static String getPreferenceString(Context context, String key,
                                      String defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        String result;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    getPrefsName(), Context.MODE_PRIVATE);
            // Retrieve the information from the preferences.
            result = prefs.getString(key, defaultValue);
        } catch (Exception ex) {
            result = defaultValue;
            String errorMessage = "Error getting the " + key + " preference."
                    + " " + defaultValue + " will be used as the supplied default instead.";
            Logger.setErrorFlag(true);
            Logger.error(LOG_TAG, errorMessage, ex);
        }

        return result;
    }

    /**
     * A missing key, null context and read error all give 0 and cannot be told apart. Use
     * getPreferenceLongWithDefault when 0 is a valid value.
     */
    static long getPreferenceLong(Context context, String key) {
        if (context == null) {
            return 0;
        }
        long result;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    getPrefsName(), Context.MODE_PRIVATE);

            // Retrieve the information from the preferences.
            result = prefs.getLong(key, 0);
        } catch (Exception ex) {
            result = 0;
            String errorMessage = "Error getting the " + key + " preference";
            Logger.setErrorFlag(true);
            Logger.log(LogLevel.ERROR.code, LOG_TAG, errorMessage, ex);
        }

        return result;
    }

    static long getPreferenceLongWithDefault(Context context, String key, long defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        long result;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    getPrefsName(), Context.MODE_PRIVATE);

            // Retrieve the information from the preferences.
            result = prefs.getLong(key, defaultValue);
        } catch (Exception ex) {
            result = defaultValue;
            String errorMessage = "Error getting the " + key + " preference";
            Logger.setErrorFlag(true);
            Logger.error(LOG_TAG, errorMessage, ex);
        }

        return result;
    }

    private static int getPreferenceInt(Context context, String key) {
        if (context == null) {
            return 0;
        }
        int result;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    getPrefsName(), Context.MODE_PRIVATE);

            // Retrieve the information from the preferences.
            result = prefs.getInt(key, 0);
        } catch (Exception ex) {
            result = 0;
            String errorMessage = "Error getting the " + key + " preference";
            Logger.setErrorFlag(true);
            Logger.log(LogLevel.ERROR.code, LOG_TAG, errorMessage, ex);
        }

        return result;
    }

    static int getPreferenceIntWithDefault(Context context, String key, int defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        int result;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    getPrefsName(), Context.MODE_PRIVATE);

            // Retrieve the information from the preferences.
            result = prefs.getInt(key, defaultValue);
        } catch (Exception ex) {
            result = defaultValue;
            String errorMessage = "Error getting the " + key + " preference";
            Logger.setErrorFlag(true);
            Logger.error(LOG_TAG, errorMessage, ex);
        }

        return result;
    }

    private static boolean getPreferenceBoolean(Context context, String key) {
        if (context == null) {
            return false;
        }
        // Starts false so a failed read reports false.
        boolean result = false;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    getPrefsName(), Context.MODE_PRIVATE);
            // Retrieve the information from the preferences.
            result = prefs.getBoolean(key, false);
        } catch (Exception ex) {
            String errorMessage = "Error getting the " + key + " preference";
            Logger.setErrorFlag(true);
            Logger.error(LOG_TAG, errorMessage, ex);
        }
        return result;
    }

    static boolean getPreferenceBooleanWithDefault(Context context, String key, boolean defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        boolean result;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    getPrefsName(), Context.MODE_PRIVATE);
            // Retrieve the information from the preferences.
            result = prefs.getBoolean(key, defaultValue);
        } catch (Exception ex) {
            result = defaultValue;
            String errorMessage = "Error getting the " + key + " preference";
            Logger.setErrorFlag(true);
            Logger.error(LOG_TAG, errorMessage, ex);
        }
        return result;
    }

    static ArrayList<String> getPreferenceStringList(Context context, String key,
                                                     ArrayList<String> defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        ArrayList<String> result;
        try {
            // The default is serialized so that a missing key parses like a stored value. In that
            // case the result is a new list built from it, not defaultValue itself.
            JSONArray jsonArray = new JSONArray(defaultValue);
            String backupJSONString = jsonArray.toString();

            SharedPreferences prefs = context.getSharedPreferences(
                    getPrefsName(), Context.MODE_PRIVATE);

            // Retrieve the information from the preferences.
            String receivedJSONString = prefs.getString(key, backupJSONString);
            // Unparsable stored text throws here and falls back to defaultValue.
            JSONArray receivedJsonArray = new JSONArray(receivedJSONString);
            result = UtilityFunctions.jsonArrayToStringList(receivedJsonArray);
        } catch (Exception ex) {
            result = defaultValue;
            String errorMessage = "Error getting the " + key + " preference";
            Logger.setErrorFlag(true);
            Logger.error(LOG_TAG, errorMessage, ex);
        }

        return result;
    }

    static ArrayList<Double[]> getPreferenceDoubleArrayList(Context context,
                                                            String key, ArrayList<Double[]> defaultValue) {

        if (context == null) {
            return defaultValue;
        }
        ArrayList<Double[]> result;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    getPrefsName(), Context.MODE_PRIVATE);
            //Fast return
            String savedLocationsJSONString = prefs.getString(key, null);
            // Missing key and a stored empty array both return defaultValue as is.
            if (savedLocationsJSONString == null) {
                return defaultValue;
            }
            JSONArray receivedJsonArray = new JSONArray(savedLocationsJSONString);
            if (receivedJsonArray.length() == 0) {
                return defaultValue;
            }
            result = UtilityFunctions.parseLocationFilters(receivedJsonArray);
        } catch (Exception ex) {
            result = defaultValue;
            String errorMessage = "Error getting the " + key + " preference";
            Logger.setErrorFlag(true);
            Logger.error(LOG_TAG, errorMessage, ex);
        }

        return result;
    }

    static int getErrorCountInPeriod(Context thisCont) {

        // A missing count reads as the retry limit, not 0.
        return getPreferenceIntWithDefault(thisCont, ERROR_COUNT_IN_PERIOD_KEY, QosDefaults.getRetryLimit());
    }

    static int setErrorCountInPeriod(Context thisCont, int errCount) {
        // The save result is not checked. The returned value is what is actually stored
        // afterwards, or the retry limit if nothing is.
        savePreferenceInt(thisCont, ERROR_COUNT_IN_PERIOD_KEY, errCount);
        return getErrorCountInPeriod(thisCont);
    }

    static void setErrorPeriodStartTime(Context thisCont, long currentTimeMillis) {
        savePreferenceLong(thisCont, ERROR_PERIOD_START_KEY, currentTimeMillis);
    }

    static long getErrorPeriodStartTime(Context thisCont) {
        return getPreferenceLong(thisCont, ERROR_PERIOD_START_KEY);
    }

    static void setKillSwitchActivated(Context thisCont, boolean killFlag) {
        savePreferenceBoolean(thisCont, KILL_SWITCH_KEY, killFlag);
    }

    static boolean isKillSwitchActivated(Context thisCont) {
        return getPreferenceBoolean(thisCont, KILL_SWITCH_KEY);
    }

    static void setDbFailure(Context thisCont, boolean dbFailure) {
        savePreferenceBoolean(thisCont, DB_FAILURE_KEY, dbFailure);
    }

    static boolean isDbFailure(Context thisCont) {
        return getPreferenceBoolean(thisCont, DB_FAILURE_KEY);
    }

    static void setLocationThroughputTestCounter(Context thisCont, int count) {
        savePreferenceInt(thisCont, LOCATION_THROUGHPUT_COUNTER_KEY, count);
    }

    static int getLocationThroughputTestCounter(Context thisCont) {
        return getPreferenceInt(thisCont, LOCATION_THROUGHPUT_COUNTER_KEY);
    }

    static void setLocationServerResponseTestCounter(Context thisCont, int count) {
        savePreferenceInt(thisCont, LOCATION_SERVER_RESPONSE_COUNTER_KEY, count);
    }

    static int getLocationServerResponseTestCounter(Context thisCont) {
        return getPreferenceInt(thisCont, LOCATION_SERVER_RESPONSE_COUNTER_KEY);
    }

    static boolean isLastExportFailed(Context thisCont) {
        return getPreferenceBoolean(thisCont, LAST_EXPORT_FAILED_KEY);
    }

    static void setLastExportFailed(Context thisCont, boolean failed) {
        savePreferenceBoolean(thisCont, LAST_EXPORT_FAILED_KEY, failed);
    }

    static boolean isFirstSuccessExportAfterFail(Context thisCont) {
        return getPreferenceBoolean(thisCont, FIRST_SUCCESS_EXPORT_KEY);
    }

    static void setFirstSuccessExportAfterFail(Context thisCont, boolean failed) {
        savePreferenceBoolean(thisCont, FIRST_SUCCESS_EXPORT_KEY, failed);
    }

    static boolean isDbCleanupPending(Context thisCont) {
        return getPreferenceBoolean(thisCont, DB_CLEANUP_PENDING_KEY);
    }

    static void setDbCleanupPending(Context thisCont, boolean isCleanupPending) {
        savePreferenceBoolean(thisCont, DB_CLEANUP_PENDING_KEY, isCleanupPending);
    }

    /**
     * Used to get the state of the SDK facilitated by PreferenceStore2 as a getter method.
     * Possible values: STATE_STARTING, STARTED, STOP, NOT_STARTED
     *
     * @param context interfaces with the SharedPreferences state.
     * @return current state of SDK, NOT_STARTED if none is stored
     */
    static String getSdkState(Context context) {
        // Any string may be stored; values are not checked against the STATE_ constants.
        return getPreferenceString(context, SDK_STATE_KEY, STATE_NOT_STARTED);
    }

    /**
     * Used to set the state of the SDK facilitated by PreferenceStore2 as a setter method.
     * Possible values: STATE_STARTING, STARTED, STOP, NOT_STARTED
     *
     * @param context  interfaces with the SharedPreferences state.
     * @param sdkState the new state of the SDK.
     */
    static void setSdkState(Context context, String sdkState) {
        savePreferenceString(context, SDK_STATE_KEY, sdkState);
    }

}
