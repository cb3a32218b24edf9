/*
 * Static gatekeeping for network tests. Most "due" checks pick a foreground or background interval
 * from FrameworkState.getConfig() by the app state, read the last run time from preferences and
 * report due when the elapsed time reaches the interval. isTestDue dispatches these checks by
 * TestType. canRunTests combines the server-response interval with the network-type, ssid/mcc/mnc
 * and location filters. The count gates run a test only once every N calls, using a counter kept
 * in preferences. The stored times live under fixed preference keys that the setters here write,
 * so intervals only advance when callers record each run.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Random;

/*
 * Decides whether network tests are due and filters them by network type, ssid, mcc/mnc
 * or location.
 * */
class NetworkTestScheduler {
    private static String TAG = "TNAT_SDK_NetworkFilter";

    /**
     * Wifi passes when the ssid filter is null or empty; otherwise the lowercased last ssid must
     * be in it. Mobile treats empty lists as unset, and with both lists set either match is
     * enough. Ethernet passes with no filtering, and every other connection type fails. Any
     * exception, including a null mobile filter list, returns false.
     */
    static boolean matchesNetworkFilters(ArrayList<String> mccCountryFilter, ArrayList<String> mccMNCFilter,
                                         ArrayList<String> ssidFilter) {

        try {
            // current view of wireless connection
            NetworkType connectionType = FrameworkState.getConnectionType();

            if (UtilityFunctions.isWifi(connectionType)) {

                // no ssid test filter means there can be no filtering
                if (ssidFilter != null) {

                    // if the ssid test filter is 0 length then there can be no filtering
                    if (ssidFilter.isEmpty()) {
                        return true;
                    }
                    // otherwise consult the filter
                    return filterContains(ssidFilter, FrameworkState.getLastConnSsid().toLowerCase());
                }

                return true;
            } else if (UtilityFunctions.isMobile(connectionType)) {

                // Unlike ssidFilter, these lists are not null-checked; a null list throws here and
                // the catch turns that into false.
                boolean isCountryFilterSet = !mccCountryFilter.isEmpty();
                boolean isMccMncFilterSet = !mccMNCFilter.isEmpty();

                if (isCountryFilterSet && isMccMncFilterSet) {
                    // match on country || match on mcc/mnc
                    return filterContains(mccCountryFilter,
                            FrameworkState.getLastConnMccMnc().split("\\|")[0])
                            || filterContains(mccMNCFilter, FrameworkState.getLastConnMccMnc());
                } else if (!isCountryFilterSet && isMccMncFilterSet) {
                    // match on mcc/mnc
                    return filterContains(mccMNCFilter, FrameworkState.getLastConnMccMnc());
                } else if (isCountryFilterSet) {
                    // match on country
                    return filterContains(mccCountryFilter,
                            FrameworkState.getLastConnMccMnc().split("\\|")[0]);
                }

                // Both mobile lists are empty, so there is no mobile filtering.
                return true;

            } else return NetworkType.ETHERNET == connectionType;

        } catch (Exception e) {
            Logger.error(TAG, "Error during network ssid/mccmnc filtering.", e);
            return false;
        }
    }

    private static boolean filterContains(ArrayList<String> filter, String currentConnection) {
        return filter.contains(currentConnection);
    }

    /**
     * The request time goes through toEpochSeconds before the due check. The result is true only
     * for the connection-change event id, and then when the QoS check is disabled or the
     * QoS-connection interval has not yet elapsed.
     */
    static boolean shouldRunOnConnectionChange(int currId, long reportRequestTime) {
        long timeStamp = UtilityFunctions.toEpochSeconds(reportRequestTime);
        return (currId == EventType.ConnectionChange.getRepNumber() &&
                (!FrameworkState.getConfig().qosCheckEnabled || !isTestDue(FrameworkState.getAppContext(), timeStamp, TestType.QOS_CONNECTION_DELTA)));
    }

    static boolean canRunTests(TestParams testParams, Context context, long timeInSeconds) {
        // The && operators short-circuit, so the network and location filters are only evaluated
        // once the server-response interval has elapsed. Only that interval check uses the given
        // context; the filters read FrameworkState.
        boolean ok = isTestDue(context, timeInSeconds, TestType.SR_DELTA)
                && isNetworkTypeAllowed(testParams.getNetworkTypeFilters(), FrameworkState.getConnectionType(),
                FrameworkState.getTechnology())
                && matchesNetworkFilters(testParams.getMccCountryFilters(),
                testParams.getMccMncFilters(), testParams.getSsidTestFilters())
                && UtilityFunctions.isLocationInFilter(testParams.getLocationFilters(), true);

        return ok;
    }

    /**
     * Lets the test run once every targetCount calls. For a target of 3 with a stored counter of
     * 0: call 1 stores 1 and returns false, call 2 stores 2 and returns false, and call 3 reaches
     * 3, resets to 0 and returns true. A target of 1 returns true without touching the counter. A
     * target of 0 or less also passes every call, because newCount 1 already reaches it.
     */
    static boolean shouldRunThroughputTest(Context context) {
        // check foreground/background settings
        int throughputCountForeground = FrameworkState.getConfig().throughputCountForeground;
        int throughputCountBackground = FrameworkState.getConfig().throughputCountBackground;
        int targetCount;
        // Any app state other than the foreground code uses the background count.
        if (AppBackgroundCheck.getAppState() == NetworkTypes.ProcessState.FOREGROUND.getCode()) {
            targetCount = throughputCountForeground;
        } else {
            targetCount = throughputCountBackground;
        }
        // if equal to 1 return true
        if (targetCount == 1) {
            return true;
        }
        // otherwise stored counter += 1
        int newCount = PreferenceStore2.getLocationThroughputTestCounter(context) + 1;

        // if counter < target count
        // store new counter, return false
        if (newCount < targetCount) {
            PreferenceStore2.setLocationThroughputTestCounter(context, newCount);
            return false;
        } else { // if counter >= target count
            // set new counter 0, return true
            PreferenceStore2.setLocationThroughputTestCounter(context, 0);
            return true;
        }
    }

    /**
     * Same counting rule as shouldRunThroughputTest, but with its own config counts and its own
     * stored counter, so the two gates advance independently.
     */
    static boolean shouldRunServerResponseTest(Context context) {
        // check foreground/background settings
        int serverResponseCountForeground = FrameworkState.getConfig().serverResponseCountForeground;
        int serverResponseCountBackground = FrameworkState.getConfig().serverResponseCountBackground;
        int targetCount;
        if (AppBackgroundCheck.getAppState() == NetworkTypes.ProcessState.FOREGROUND.getCode()) {
            targetCount = serverResponseCountForeground;
        } else {
            targetCount = serverResponseCountBackground;
        }
        // if equal to 1 return true
        if (targetCount == 1) {
            return true;
        }
        // otherwise stored counter += 1
        int newCount = PreferenceStore2.getLocationServerResponseTestCounter(context) + 1;

        // if counter < target count
        // store new counter, return false
        if (newCount < targetCount) {
            PreferenceStore2.setLocationServerResponseTestCounter(context, newCount);
            return false;
        } else { // if counter >= target count
            // set new counter 0, return true
            PreferenceStore2.setLocationServerResponseTestCounter(context, 0);
            return true;
        }
    }


    /**
     * Kept separate because isTestDue has no PASSIVE_DELTA case and would return false. When the
     * stored time is 0, the elapsed value equals timeInSeconds, so the test is due for any smaller
     * interval.
     */
    static boolean isPassiveDue(Context thisContext, long timeInSeconds) {
        long interval;
        if (AppBackgroundCheck.getAppState() == NetworkTypes.ProcessState.FOREGROUND.getCode()) {
            interval = FrameworkState.getConfig().passiveIntervalForeground;
        } else {
            interval = FrameworkState.getConfig().passiveIntervalBackground;
        }

        long lastTestTime = getLastTestTime(thisContext, TestType.PASSIVE_DELTA);

        return (((timeInSeconds - lastTestTime)) >= interval);
    }

    /**
     * Uses one interval whatever the app state; the stored time is the one written by
     * setLastSciInsertTime.
     */
    static boolean isSciInsertDue(Context thisContext, long timeInSeconds) {
        long sciInsertInterval = FrameworkState.getConfig().sciInsertInterval;

        long lastSciTime = getLastSciInsertTime(thisContext);

        return (((timeInSeconds - lastSciTime)) >= sciInsertInterval);
    }

    /**
     * Reads the string preference through getLastServerResponseTestTime, not the per-network
     * "last_sr_test_1"/"last_sr_test_2" keys used by getTimeSinceLastSrTest.
     */
    private static boolean isSrDue(Context thisContext, long timeInSeconds) {
        long interval;
        if (AppBackgroundCheck.getAppState() == NetworkTypes.ProcessState.FOREGROUND.getCode()) {
            interval = FrameworkState.getConfig().srIntervalForeground;
        } else {
            interval = FrameworkState.getConfig().srIntervalBackground;
        }

        long lastTestTime = getLastTestTime(thisContext, TestType.SR_DELTA);

        return (((timeInSeconds - lastTestTime)) >= interval);
    }

    /**
     * Wifi and mobile each keep their own last time and interval pair. Any other connection,
     * including ethernet, is never due.
     */
    private static boolean isThroughputTestDue(Context thisContext, long timeInSeconds) {
        long interval;
        String testPrefKey;
        if (UtilityFunctions.isWifi(FrameworkState.getConnectionType())) {
            if (AppBackgroundCheck.getAppState() == NetworkTypes.ProcessState.FOREGROUND.getCode()) {
                interval = FrameworkState.getConfig().wifiQosIntervalForeground;
            } else {
                interval = FrameworkState.getConfig().wifiQosIntervalBackground;
            }
            testPrefKey = "last_qos_test_1";
        } else if (UtilityFunctions.isMobile(FrameworkState.getConnectionType())) {
            if (AppBackgroundCheck.getAppState() == NetworkTypes.ProcessState.FOREGROUND.getCode()) {
                interval = FrameworkState.getConfig().cellQosIntervalForeground;
            } else {
                interval = FrameworkState.getConfig().cellQosIntervalBackground;
            }
            testPrefKey = "last_qos_test_2";
        } else {
            return false;
        }

        // This read may migrate the old throughput preference into testPrefKey as a side effect.
        long lastTestTime = getLastQosTestTime(thisContext, testPrefKey);

        return (((timeInSeconds - lastTestTime)) >= interval);

    }

    /**
     * Example with a foreground interval of 3600 and a last run at 1000: at 4500 the elapsed time
     * is 3500, so the test is not due; at 4600 it is due.
     */
    private static boolean isQosConnectionDue(Context thisContext, long timeInSeconds) {
        long interval;
        if (AppBackgroundCheck.getAppState() == NetworkTypes.ProcessState.FOREGROUND.getCode()) {
            interval = FrameworkState.getConfig().qosConnIntervalForeground;
        } else {
            interval = FrameworkState.getConfig().qosConnIntervalBackground;
        }
        long lastTestTime = getLastTestTime(thisContext, TestType.QOS_CONNECTION_DELTA);

        return ((timeInSeconds - lastTestTime) >= interval);
    }

    /**
     * Uses the per-network keys that initVideoTestTimes seeds, so the elapsed time does not start
     * from a stored 0. Any connection other than wifi or mobile is never due.
     */
    private static boolean isVideoTestDue(Context context, long timeInSeconds) {
        long interval;
        String preferenceStoreKey;

        if (UtilityFunctions.isWifi(FrameworkState.getConnectionType())) {
            if (AppBackgroundCheck.getAppState() == NetworkTypes.ProcessState.FOREGROUND.getCode()) {
                interval = FrameworkState.getConfig().wifiVideoIntervalForeground;
            } else {
                interval = FrameworkState.getConfig().wifiVideoIntervalBackground;
            }
            preferenceStoreKey = "last_vtest_wifi";

        } else if (UtilityFunctions.isMobile(FrameworkState.getConnectionType())) {
            if (AppBackgroundCheck.getAppState() == NetworkTypes.ProcessState.FOREGROUND.getCode()) {
                interval = FrameworkState.getConfig().cellVideoIntervalForeground;
            } else {
                interval = FrameworkState.getConfig().cellVideoIntervalBackground;
            }
            preferenceStoreKey = "last_vtest_cell";
        } else {
            return false;
        }

        long storedTimestamp = getStoredTimestamp(context, preferenceStoreKey);

        return (timeInSeconds - storedTimestamp) >= interval;
    }

    private static boolean isVideoConnectionDue(Context context, long timeInSeconds) {
        int interval;

        if (AppBackgroundCheck.getAppState() == NetworkTypes.ProcessState.FOREGROUND.getCode()) {
            interval = FrameworkState.getConfig().videoConnIntervalForeground;
        } else {
            interval = FrameworkState.getConfig().videoConnIntervalBackground;
        }
        long lastTestTime = getLastTestTime(context, TestType.VIDEO_CONNECTION_DELTA);

        return ((timeInSeconds - lastTestTime) >= interval);
    }


    // set last time for wifi and cell video tests if missing,
    // from the last video test time or a randomized time within the given delta
    static void initVideoTestTimes(Context context, int cellVideoTestDelta, int wifiVideoTestDelta) {
        // If either key is 0, both keys are rewritten, including the one that already held a
        // value. The legacy "last_vtest_time" is preferred; when it is also 0, each key gets a
        // randomized time within its delta.
        long lastTestTimeVideoCell = getStoredTimestamp(context, "last_vtest_cell");
        long lasTestTimeVideoWifi = getStoredTimestamp(context, "last_vtest_wifi");

        if (lastTestTimeVideoCell == 0 || lasTestTimeVideoWifi == 0) {
            long lastVideoTestTime = getStoredTimestamp(context, "last_vtest_time");

            if (lastVideoTestTime == 0) {
                storeRandomizedTime(context, "last_vtest_cell", cellVideoTestDelta);
                storeRandomizedTime(context, "last_vtest_wifi", wifiVideoTestDelta);
            } else {
                storeTimestamp(context, lastVideoTestTime, "last_vtest_cell");
                storeTimestamp(context, lastVideoTestTime, "last_vtest_wifi");
            }
        }
    }

    /**
     * PASSIVE_DELTA and any other unlisted TestType fall to default and return false. A null DELTA
     * throws NullPointerException in the enum switch.
     */
    static boolean isTestDue(Context context, long timeInSeconds, TestType DELTA) {
        boolean isTestDue = false;
        switch (DELTA) {
            case QOS_CONNECTION_DELTA:
                isTestDue = isQosConnectionDue(context, timeInSeconds);
                break;
            case SR_DELTA:
                isTestDue = isSrDue(context, timeInSeconds);
                break;
            case TP_DELTA:
                isTestDue = isThroughputTestDue(context, timeInSeconds);
                break;
            case VIDEO_DELTA:
                isTestDue = isVideoTestDue(context, timeInSeconds);
                break;
            case VIDEO_CONNECTION_DELTA:
                isTestDue = isVideoConnectionDue(context, timeInSeconds);
                break;
            default:
                break;
        }
        return isTestDue;
    }

    /**
     * TP_DELTA and VIDEO_DELTA return 0 here, because their times depend on the network type and
     * are read by their own due checks.
     */
    static long getLastTestTime(Context thisContext, TestType networkTag) {
        long timeInSeconds = 0;

        switch (networkTag) {
            case SR_DELTA:
                timeInSeconds = getLastServerResponseTestTime(thisContext);
                break;
            case QOS_CONNECTION_DELTA:
                timeInSeconds = getLastQosConnTestTime(thisContext);
                break;
            case VIDEO_CONNECTION_DELTA:
                timeInSeconds = getLastVideoConnTestTime(thisContext);
                break;
            case PASSIVE_DELTA:
                timeInSeconds = PreferenceStore2.getLastPassiveTestTime(thisContext);
                break;
            default:
                break;
        }

        return timeInSeconds;
    }

    static boolean storePassiveTestTime(Context thisContext, long timeInSeconds) {
        return PreferenceStore2.setLastPassiveTestTime(thisContext, timeInSeconds);
    }

    // falls back to the old throughput test time and migrates it to the given key
    protected static long getLastQosTestTime(Context context, String testPrefKey) {

        long timeFromPref = PreferenceStore.getLong(context, testPrefKey);
        // After a migration the new key is nonzero, so later calls skip the fallback; the old key
        // is left in place. A migrated value of 0 makes the fallback run on every call.
        if (timeFromPref == 0) {
            String throughputTime_Old_PREF_KEY = "TTQoS: LAST_THROUGHPUT_TEST_TIME";
            String timeStr = PreferenceStore.getString(context, throughputTime_Old_PREF_KEY);

            if (timeStr != null) {
                // Non-numeric old text makes parseLong throw NumberFormatException, and nothing in
                // this method catches it.
                timeFromPref = Long.parseLong(timeStr);
                PreferenceStore.putLong(context, testPrefKey, timeFromPref);
            }
        }

        return timeFromPref;
    }

    /**
     * Unlike the QoS fallback, a parse failure here is caught and logged, leaving 0, so the
     * server-response test counts as due for any interval below the current time.
     */
    protected static long getLastServerResponseTestTime(Context cont) {
        long lastTestTime = 0;

        String timeStr = PreferenceStore.getString(cont, "TTQoS: LAST_SERVER_RESPONSE_TEST_TIME");
        if (timeStr != null) {
            try {
                lastTestTime = Long.parseLong(timeStr);
            } catch (Exception e) {
                Logger.error(TAG, "Error retrieving last SR test time: " + timeStr, e);
            }
        }
        return lastTestTime;
    }

    protected static long getStoredTestTime(Context cont, String preferenceKey) {
        return PreferenceStore.getLong(cont, preferenceKey);
    }

    static long getStoredTimestamp(Context cont, String LAST_TEST_PREF_KEY) {
        return PreferenceStore.getLong(cont, LAST_TEST_PREF_KEY);
    }

    /**
     * The time comes before the key here, the reverse of PreferenceStore.putLong's argument order.
     */
    static void storeTimestamp(Context context, long timeInSeconds, String LAST$_TEST_PREF_KEY) {
        PreferenceStore.putLong(context, LAST$_TEST_PREF_KEY, timeInSeconds);
    }

    static long getLastQosConnTestTime(Context cont) {
        return PreferenceStore.getLong(cont, "last_qostest_conn");
    }

    /**
     * Writes the key that isQosConnectionDue reads through getLastTestTime.
     */
    static void setLastQosConnTestTime(Context context, long timeInSeconds) {
        PreferenceStore.putLong(context, "last_qostest_conn", timeInSeconds);
    }

    static long getLastVideoConnTestTime(Context cont) {
        return PreferenceStore.getLong(cont, "last_vtest_c_time");
    }

    /**
     * Writes the key that isVideoConnectionDue reads through getLastTestTime.
     */
    static void setLastVideoConnTestTime(Context context, long timeInSeconds) {
        PreferenceStore.putLong(context, "last_vtest_c_time", timeInSeconds);
    }

    static long getLastSciInsertTime(Context cont) {
        return PreferenceStore.getLong(cont, "last_sci_insert_time");
    }

    static void setLastSciInsertTime(Context context, long timeInSeconds) {
        PreferenceStore.putLong(context, "last_sci_insert_time", timeInSeconds);
    }

    /**
     * Stores a time somewhere between DELTA seconds ago and now, so that seeded tests do not all
     * become due together. If toEpochSeconds gives 1,000,000 and DELTA is 3600, the offset is in
     * 0..3600 and the stored value is in 996,400..1,000,000. DELTA 0 stores the current time.
     * DELTA + 1 must be positive, or nextInt throws IllegalArgumentException.
     */
    private static void storeRandomizedTime(Context context, String timeStampKey,
                                            int DELTA) {

        long timeInMillis = System.currentTimeMillis();
        // The generator is seeded with the current millisecond, so two calls in the same
        // millisecond draw the same offset.
        Random rnd = new Random(timeInMillis);
        int timeOffsetSeconds = rnd.nextInt(DELTA + 1);

        long timeInSeconds = UtilityFunctions.toEpochSeconds(timeInMillis)
                - DELTA
                + timeOffsetSeconds;

        PreferenceStore.putLong(context, timeStampKey, timeInSeconds);
    }

    /**
     * Check against the network type filter.
     *
     * @param networkTypeFilter - List of allowed network types
     * @param lastConnectionState - The State tag ENUM value
     * @param lastConnectionTechnology - The technology ENUM value
     * @return true if the filter is empty or contains the current network type
     */
    static boolean isNetworkTypeAllowed(ArrayList<Integer> networkTypeFilter,
                                        NetworkType lastConnectionState,
                                        RadioNetworkType lastConnectionTechnology) {

        // an empty filter means all tests are allowed
        if (networkTypeFilter.size() == 0) {
            return true;
        } else {
            // UNKNOWN keeps code -1, so a filter containing -1 admits connections that map to no
            // other type.
            FilterNetworkType filterType = FilterNetworkType.UNKNOWN;
            // extra information about network class
            // e.g. cdma, 4g (hspap)
            NetworkTypes.NetworkClass networkClass;

            if (UtilityFunctions.isWifi(lastConnectionState) ||
                    lastConnectionState == NetworkType.ETHERNET) { // ethernet is reported as wifi
                // wifi
                filterType = FilterNetworkType.WIFI;
            } else if (UtilityFunctions.isMobile(lastConnectionState)) {
                // cell
                networkClass = NetworkTypes.NetworkClass.fromTechnology(lastConnectionTechnology);

                switch (networkClass) {
                    case _4G:
                        filterType = FilterNetworkType.LTE;
                        // A 4G connection is reported as NR non-standalone on API 28 and above
                        // when the service state says NR is connected.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 &&
                                ConnectionInformation.getServiceState(FrameworkState.getAppContext()).isNrConnected()) {
                            filterType = FilterNetworkType.NR_NSA;
                        }
                        break;
                    case CDMA:
                        filterType = FilterNetworkType.CDMA;
                        break;
                    case _2G:
                        filterType = FilterNetworkType.GSM;
                        break;
                    case TD_SCDMA:
                        filterType = FilterNetworkType.TDSCDMA;
                        break;
                    case _3G:
                        filterType = FilterNetworkType.WCDMA;
                        break;
                    case _5G:
                        // FIVEG_LTE and FIVEG_UNKNOWN count as non-standalone (code 7); every
                        // other 5G technology counts as standalone (code 6).
                        if (lastConnectionTechnology == RadioNetworkType.FIVEG_LTE ||
                                lastConnectionTechnology == RadioNetworkType.FIVEG_UNKNOWN) {
                            filterType = FilterNetworkType.NR_NSA;
                        } else {
                            filterType = FilterNetworkType.NR_SA;
                        }

                        break;
                    default:
                        // operator-specific network types, or state is actually unknown.
                        break;
                }

            } // other connection states stay unknown

            // for each filtered network tag
            for (Integer netMatchFilter : networkTypeFilter) {
                // Each Integer entry is unboxed for the comparison, so a null entry throws
                // NullPointerException. Example: with filter [5, 7] on LTE while NR is connected,
                // the type is NR_NSA, code 7 matches, and the result is true.
                if (netMatchFilter == filterType.code) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Determines how long ago the last QoS test on the current network type was run.
     *
     * @param context   - Application context
     * @param qosStartTime - Timestamp for the test
     * @return the delta between currentTime and last tests execution time, or the minimum sentinel value
     * for the miss cases.
     */
    static long getTimeSinceLastQosTest(Context context, long qosStartTime) {
        String lastTestPreferenceKey;

        if (UtilityFunctions.isWifi(FrameworkState.getConnectionType())) {
            lastTestPreferenceKey = "last_qos_test_1";
        } else if (UtilityFunctions.isMobile(FrameworkState.getConnectionType())) {
            lastTestPreferenceKey = "last_qos_test_2";
        } else {
            // account for no network.
            return QosDefaults.getMinSentinel();
        }

        // Uses the same keys as isThroughputTestDue, so reading here can also migrate the old
        // throughput preference.
        long lastQosTestTime = getLastQosTestTime(context, lastTestPreferenceKey);

        // account for missing prefs
        if (lastQosTestTime == 0) {
            return QosDefaults.getMinSentinel();
        } else {
            // The difference is in the units of qosStartTime, which must match the stored time to
            // be meaningful.
            return (qosStartTime - lastQosTestTime);
        }
    }

    static long getTimeSinceLastSrTest(Context context, long qosStartTime) {
        String lastTestPreferenceKey;

        if (UtilityFunctions.isWifi(FrameworkState.getConnectionType())) {
            lastTestPreferenceKey = "last_sr_test_1";
        } else if (UtilityFunctions.isMobile(FrameworkState.getConnectionType())) {
            lastTestPreferenceKey = "last_sr_test_2";
        } else {
            // account for no network.
            return QosDefaults.getMinSentinel();
        }

        // Reads the per-network server-response keys directly, with no old-key fallback, unlike
        // the QoS path.
        long lastSrTestTime = getStoredTestTime(context, lastTestPreferenceKey);

        // account for missing prefs
        if (lastSrTestTime == 0) {
            return QosDefaults.getMinSentinel();
        } else {
            // Example: with a start of 5000 and a last test at 4400, the result is 600.
            return (qosStartTime - lastSrTestTime);
        }
    }

    /**
     * These codes are the integers that networkTypeFilter lists contain, so changing a code
     * changes which configured filters match.
     */
    private enum FilterNetworkType {
        UNKNOWN(-1),
        WIFI(0),
        CDMA(1),
        TDSCDMA(2),
        GSM(3),
        WCDMA(4),
        LTE(5),
        NR_SA(6),
        NR_NSA(7);

        private final int code;

        FilterNetworkType(int code) {
            this.code = code;
        }
    }
}
