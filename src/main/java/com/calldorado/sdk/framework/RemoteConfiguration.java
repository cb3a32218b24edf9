package com.calldorado.sdk.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides getters for values of the raw configuration stored under "tut". Does not interact with
 * DSC calls, it merely parses the already saved raw configuration and falls back to defaults when
 * a value is missing.
 */
class RemoteConfiguration {
    /**
     * The constants below are fallbacks used when the stored "tut" configuration lacks a key, has
     * an empty value, or cannot be parsed.
     */
    private static final String LOG_TAG = "TUDSCConfiguration";

    private static final String TOKEN_CHECK_URL = "https://cdn-one.example/tokenCheck.php";
    private static final String UPLOAD_URL = "https://cdn-one.example/upload.php";
    /**
     * Same address as UPLOAD_URL, so the export and default logging getters fall back to one
     * endpoint unless each is configured separately.
     */
    private static final String LOG_UPLOAD_URL = "https://cdn-one.example/upload.php";
    private static final String REGISTER_URL = "https://cdn-one.example/register.php";
    private static final String VIDEO_LINK_URL = "https://cdn-two.example/";
    private static final String CONNECTION_REPORTING_URL = "https://connection-events.example/";
    private static final boolean DEFAULT_CONNECTION_CHANGE_REPORTING = true;
    private static final boolean DEFAULT_CONNECTION_CHANGE_REPORTING_CELLULAR = true;
    private static final boolean DEFAULT_SESSION_TAG = true;
    private static final boolean DEFAULT_INTERNAL_ADDRESS_TRACEROUTE = false;
    private static final boolean DEFAULT_AUTH_REQUIRED = true;
    private static final long DEFAULT_MONTHLY_CELLULAR_QUOTA = 60000000;
    private static final long DEFAULT_MONTHLY_WIFI_QUOTA = 60000000;
    /**
     * Both video test quotas, cellular and Wi-Fi, fall back to this one value.
     */
    private static final long DEFAULT_VIDEO_TEST_QUOTA = 60000000;
    private static final long DEFAULT_FLOOR_INSTALL = 0;
    /**
     * getValidTimeTolerance reads this value as seconds, so the default is 86400 s, which is 24
     * hours.
     */
    private static final long DEFAULT_VALID_TIME_TOLERANCE = 86400;
    /**
     * The delta getters return these defaults as they are, without the seconds-to-milliseconds
     * scaling applied to configured values. Zero is the same in both units.
     */
    private static final int DEFAULT_WIFI_DELTA = 0;
    private static final int DEFAULT_CELL_DELTA = 0;
    private static final boolean DEFAULT_STRING_PARAMETER = false;
    /**
     * Fallbacks returned by the location filter getters. Both start empty, and nothing in this
     * class adds to them.
     */
    private static ArrayList<Double[]> collectionLocationFilter = new ArrayList<>();
    private static ArrayList<Double[]> optionalDataLocationFilter = new ArrayList<>();

    /**
     * Read once when the class loads and fixed for the life of the process.
     */
    private static final long DEFAULT_UID_REFRESH_FREQUENCY = PreferenceStore.getDefaultUidRefresh();
    private static RemoteConfiguration instance = null;

    private final ConfigStorage configStorage;

    /**
     * Lazily creates one shared instance. The context passed on later calls is ignored, because
     * the first call already built the storage.
     */
    protected static RemoteConfiguration getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteConfiguration(context);
        }
        return instance;
    }

    RemoteConfiguration(Context context) {
        configStorage = new CacheCleaner(context);
    }

    // Read under the lock that a configuration refresh holds while it clears and rewrites the store.
    private String getRawConfig() {
        synchronized (DscUpdateManager.configLock) {
            return configStorage.getValue("tut");
        }
    }

    /**
     * Returns string value from raw configuration. Empty if configuration is not present, or value
     * is not available
     *
     * @return the value from raw configuration
     */
    private String getStringValue(String key) {
        // Every getter re-reads and re-parses the stored "tut" JSON, so a newly saved
        // configuration takes effect on the next call with no cache to clear.
        String rawConfig = getRawConfig();
        String result = "";
        if (rawConfig != null && !rawConfig.isEmpty()) {
            try {
                JSONObject configJson = new JSONObject(rawConfig);
                if (configJson.has(key)) {
                    result = configJson.getString(key);
                }
            } catch (Exception e) {
                // Malformed JSON or a value that cannot be read as a string is logged and treated
                // as absent, leaving the empty string.
                LogManager.log(LogLevel.ERROR.code, LOG_TAG, "Problem pulling latest configuration string out" +
                        " of raw configuration, likely caused by no input for this field in the DSC.", e);
            }
        }
        return result;
    }

    /**
     * Returns long value from raw configuration. Long.MIN_VALUE if configuration is not present, or value
     * is not available
     *
     * @return the value from raw configuration
     */
    private long getLongValue(String key) {
        String rawConfig = getRawConfig();
        // Long.MIN_VALUE marks "absent". A stored Long.MIN_VALUE therefore looks the same as a
        // missing key, and callers substitute their default.
        long result = Long.MIN_VALUE;
        if (rawConfig != null && !rawConfig.isEmpty()) {
            try {
                JSONObject configJson = new JSONObject(rawConfig);
                if (configJson.has(key)) {
                    result = configJson.getLong(key);
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.ERROR.code, LOG_TAG, "Problem pulling latest configuration" +
                        " long out of raw configuration", e);
            }
        }
        return result;
    }

    /**
     * Returns int value from raw configuration. Integer.MIN_VALUE if configuration is not present, or value
     * is not available
     *
     * @return the value from raw configuration
     */
    private int getIntValue(String key) {
        String rawConfig = getRawConfig();
        // Integer.MIN_VALUE marks "absent", with the same consequence as in getLongValue.
        int result = Integer.MIN_VALUE;
        if (rawConfig != null && !rawConfig.isEmpty()) {
            try {
                JSONObject configJson = new JSONObject(rawConfig);
                if (configJson.has(key)) {
                    result = configJson.getInt(key);
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.ERROR.code, LOG_TAG, "Problem pulling latest configuration" +
                        " int out of raw configuration", e);
            }
        }
        return result;
    }

    /**
     * Returns boolean value from raw configuration. Null if configuration is not present, or value
     * is not available
     *
     * @return the value from raw configuration.
     */
    private Boolean getBooleanValue(String key) {
        String rawConfig = getRawConfig();
        // Null rather than false, so callers can tell an explicit false from a missing key.
        Boolean result = null;
        if (rawConfig != null && !rawConfig.isEmpty()) {
            try {
                JSONObject configJson = new JSONObject(rawConfig);
                if (configJson.has(key)) {
                    result = configJson.getBoolean(key);
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.ERROR.code, LOG_TAG, "Problem pulling latest configuration" +
                        " boolean out of raw configuration", e);
            }
        }
        return result;
    }

    /**
     * Returns int value from the foreground overrides of the raw configuration, falling back to the
     * regular value. Integer.MIN_VALUE if configuration is not present, or value
     * is not available
     *
     * @return the value from raw configuration
     */
    private int getForegroundIntValue(String key) {
        String rawConfig = getRawConfig();
        int result = Integer.MIN_VALUE;
        if (rawConfig != null && !rawConfig.isEmpty()) {
            try {
                JSONObject configJson = new JSONObject(rawConfig);
                // Overrides apply key by key. A key missing from foregroundOverrides falls back to
                // the top-level value, which re-reads the stored configuration.
                if (configJson.has("foregroundOverrides")) {
                    // If the override object or its typed value cannot be parsed, the catch leaves
                    // Integer.MIN_VALUE instead of using the top-level value.
                    JSONObject fgJson = new JSONObject(configJson.getString("foregroundOverrides"));
                    if (fgJson.has(key)) {
                        result = fgJson.getInt(key);
                    } else {
                        result = getIntValue(key);
                    }
                } else {
                    result = getIntValue(key);
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.ERROR.code, LOG_TAG, "Problem pulling latest FG configuration" +
                        " int out of raw configuration", e);
            }
        }
        return result;
    }

    /**
     * Returns the latest configuration deployment check URL
     *
     * @return the latest configuration deployment check URL
     */
    String getDeploymentCheckUrl() {
        String deploymentCheckUrl = getStringValue("tutDeploymentCheckUrl");
        // Null and empty both fall back to the built-in URL, so an empty string in the
        // configuration cannot clear a URL. The other URL getters follow the same rule.
        if (deploymentCheckUrl == null || deploymentCheckUrl.isEmpty()) {
            return TOKEN_CHECK_URL;
        } else {
            return deploymentCheckUrl;
        }
    }

    /**
     * Returns the latest log export server URL
     *
     * @return the latest log export server URL
     */
    String getExportLogServerUrl() {
        String exportLogServerUrl = getStringValue("tutExportLogServerUrl");
        if (exportLogServerUrl == null || exportLogServerUrl.isEmpty()) {
            return UPLOAD_URL;
        } else {
            return exportLogServerUrl;
        }
    }

    /**
     * Returns the latest log default logging URL
     *
     * @return the latest log default logging URL
     */
    String getLogDefaultLoggingUrl() {
        String defLoggingUrl = getStringValue("tutLogDefaultLoggingUrl");
        if (defLoggingUrl == null || defLoggingUrl.isEmpty()) {
            return LOG_UPLOAD_URL;
        } else {
            return defLoggingUrl;
        }
    }

    /**
     * Returns the latest registration URL
     *
     * @return the latest registration URL
     */
    String getRegistrationUrl() {
        String registrationUrl = getStringValue("tutRegistrationUrl");
        if (registrationUrl == null || registrationUrl.isEmpty()) {
            return REGISTER_URL;
        } else {
            return registrationUrl;
        }
    }

    /**
     * Returns the latest video link retrieval URL
     *
     * @return the latest video link retrieval URL
     */
    String getVideoLinkRetrievalUrl() {
        String videoLinkUrl = getStringValue("tutVideoLinkRetrievalUrl");
        if (videoLinkUrl == null || videoLinkUrl.isEmpty()) {
            return VIDEO_LINK_URL;
        } else {
            return videoLinkUrl;
        }
    }

    /**
     * Returns the latest monthly cellular quota
     *
     * @return the latest monthly cellular quota
     */
    long getMonthlyCellularQuota() {
        long monthlyCellularQuota = getLongValue("tutMonthlyCellularQuota");
        // A configured value is returned unchecked, so zero or negative quotas pass through.
        if (monthlyCellularQuota == Long.MIN_VALUE) {
            return DEFAULT_MONTHLY_CELLULAR_QUOTA;
        } else {
            return monthlyCellularQuota;
        }
    }

    /**
     * Returns the latest monthly Wi-Fi quota
     *
     * @return the latest monthly Wi-Fi quota
     */
    long getMonthlyWifiQuota() {
        long monthlyWifiQuota = getLongValue("tutMonthlyWifiQuota");
        if (monthlyWifiQuota == Long.MIN_VALUE) {
            return DEFAULT_MONTHLY_WIFI_QUOTA;
        } else {
            return monthlyWifiQuota;
        }
    }

    /**
     * Returns the latest video monthly cellular quota
     *
     * @return the latest video monthly cellular quota
     */
    long getVideoTestMonthlyCellularQuota() {
        long quota = getLongValue("tutVideoTestMonthlyCellularQuota");
        if (quota == Long.MIN_VALUE) {
            return DEFAULT_VIDEO_TEST_QUOTA;
        } else {
            return quota;
        }
    }

    /**
     * Returns the latest video monthly Wi-Fi quota
     *
     * @return the latest video monthly Wi-Fi quota
     */
    long getVideoTestMonthlyWifiQuota() {
        long quota = getLongValue("tutVideoTestMonthlyWifiQuota");
        if (quota == Long.MIN_VALUE) {
            return DEFAULT_VIDEO_TEST_QUOTA;
        } else {
            return quota;
        }
    }

    /**
     * Returns the latest max daily error count
     *
     * @return the latest max daily error count
     */
    int getMaxDailyErrors() {
        int result = getIntValue("tutMaxDailyErrors");
        if (result == Integer.MIN_VALUE) {
            return QosDefaults.getRetryLimit();
        } else {
            return result;
        }
    }

    /**
     * Returns the latest UID refresh frequency
     *
     * @return the latest UID refresh frequency
     */
    long getUidRefreshFrequency() {
        long result = getLongValue("tutUIDRefreshFrequency");
        if (result == Long.MIN_VALUE) {
            return DEFAULT_UID_REFRESH_FREQUENCY;
        } else {
            return result;
        }
    }

    /**
     * Returns the latest configuration connection change reporting URL
     *
     * @return the latest connection change reporting URL
     */
    String getConnectionChangeReportingUrl() {
        String connectionReportingUrl = getStringValue("tutConnectionChangeReportingUrl");
        if (connectionReportingUrl == null || connectionReportingUrl.isEmpty()) {
            return CONNECTION_REPORTING_URL;
        } else {
            return connectionReportingUrl;
        }
    }

    /**
     * Returns whether connection change reporting is enabled
     *
     * @return the latest value for "tutOnConnectionChangeReporting"
     */
    boolean isConnectionChangeReportingEnabled() {
        Boolean shouldEnable = getBooleanValue("tutOnConnectionChangeReporting");
        if (shouldEnable == null) {
            return DEFAULT_CONNECTION_CHANGE_REPORTING;
        } else {
            return shouldEnable;
        }
    }

    /**
     * Returns whether connection change reporting is enabled on cellular
     *
     * @return the latest value for "tutOnConnectionChangeReportingCellular"
     */
    boolean isConnectionChangeReportingCellularEnabled() {
        Boolean shouldEnable = getBooleanValue("tutOnConnectionChangeReportingCellular");
        if (shouldEnable == null) {
            return DEFAULT_CONNECTION_CHANGE_REPORTING_CELLULAR;
        } else {
            return shouldEnable;
        }
    }

    /**
     * Returns whether to process string parameters
     *
     * @return the latest value for "tutEnableStringParameter"
     */
    boolean isStringParameterEnabled() {
        Boolean shouldEnable = getBooleanValue("tutEnableStringParameter");
        if (shouldEnable == null) {
            return DEFAULT_STRING_PARAMETER;
        } else {
            return shouldEnable;
        }
    }

    boolean isSessionTagEnabled() {
        Boolean enabled = getBooleanValue("tutEnableSessionTag");
        if (enabled == null) {
            return DEFAULT_SESSION_TAG;
        } else {
            return enabled;
        }
    }

    boolean isAuthRequired() {
        Boolean bool = getBooleanValue("tutRequiresAuth");
        if (bool == null) {
            // A missing flag means authentication is required.
            return true;
        } else {
            return bool;
        }
    }

    /**
     * The video tests of the configuration ("tutVideoTests", a JSON array of objects read by
     * videoTest); a test that cannot be read is left out.
     */
    ArrayList<VideoTestConfig> getVideoTests() {
        return entries("tutVideoTests", "Video test", RemoteConfiguration::videoTest);
    }

    /**
     * The throughput and server-response test parameters of the configuration ("tutTestParams", a
     * JSON array of objects read by testParams); an entry that cannot be read is left out.
     */
    ArrayList<TestParams> getTestParams() {
        return entries("tutTestParams", "Test parameters", RemoteConfiguration::testParams);
    }

    private interface EntryReader<T> {
        T read(JSONObject json) throws JSONException;
    }

    /** The objects of the JSON array stored under key, each read by reader. */
    private <T> ArrayList<T> entries(String key, String name, EntryReader<T> reader) {
        ArrayList<T> entries = new ArrayList<>();
        String value = getStringValue(key);
        try {
            JSONArray array = new JSONArray(value.isEmpty() ? "[]" : value);
            for (int i = 0; i < array.length(); i++) {
                try {
                    entries.add(reader.read(array.getJSONObject(i)));
                } catch (Exception e) {
                    LogManager.log(LogLevel.ERROR.code, LOG_TAG, name + " " + i + " cannot be read.", e);
                }
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, LOG_TAG, "Error getting " + key + ".", e);
        }
        return entries;
    }

    /**
     * One video test; its keys are VideoTestConfig's constructor parameter names.
     * Missing texts and lists are read as empty, missing numbers as 0.
     */
    private static VideoTestConfig videoTest(JSONObject json) throws JSONException {
        JSONArray decoders = json.optJSONArray("videoURLDecoderValues");
        ArrayList<String[]> decoderValues = new ArrayList<>();
        for (int i = 0; decoders != null && i < decoders.length(); i++) {
            decoderValues.add(new String[]{decoders.getJSONArray(i).getString(0), decoders.getJSONArray(i).getString(1)});
        }
        JSONObject defaults = json.optJSONObject("exoplayerAdaptiveDefaults");
        Map<String, String> exoplayerDefaults = null;
        if (defaults != null) {
            exoplayerDefaults = new HashMap<>();
            for (Iterator<String> keys = defaults.keys(); keys.hasNext(); ) {
                String key = keys.next();
                exoplayerDefaults.put(key, defaults.getString(key));
            }
        }
        return new VideoTestConfig(json.getInt("videoTestType"), json.getString("videoTestLink"),
                json.optInt("videoTestTimeout"), json.optLong("videoTestSize"), json.optInt("videoTestConsecutiveMax"),
                json.optString("videoTestIdentifier"), strings(json, "videoMCCCountryFilter"),
                strings(json, "videoMCCMNCFilter"), strings(json, "videoSSIDFilter"), integers(json, "videoNetworkTypeFilter"),
                UtilityFunctions.parseLocationFilters(json.optJSONArray("videoLocationFilter")),
                json.optString("videoTestUserAgent"), json.optString("videoTestPattern"),
                json.optInt("videoPlaybackLength"), decoderValues, json.optInt("streamErrorLimit"),
                json.isNull("videoTestCookie") ? null : json.getString("videoTestCookie"), exoplayerDefaults);
    }

    /**
     * One entry of test parameters; its keys are TestParams' constructor parameter names. Missing
     * texts and lists are read as empty, missing numbers as 0, a missing throughputTestSize (a
     * TestSize name) as the default size, and a missing uploadHttpMethod as null (the default method).
     */
    private static TestParams testParams(JSONObject json) throws JSONException {
        return new TestParams(strings(json, "mccMncFilters"), strings(json, "mccCountryFilters"),
                strings(json, "ssidTestFilters"), UtilityFunctions.parseLocationFilters(json.optJSONArray("locationFilters")),
                integers(json, "networkTypeFilters"),
                TestSize.valueOf(json.optString("throughputTestSize", QosDefaults.getCurrentTestSize().name())),
                json.optInt("downloadTestTimeout"), json.optInt("uploadTestTimeout"),
                json.optLong("minThroughputTestDelta"), json.optLong("monthlyQuota"), json.optString("testId"),
                json.optJSONObject("qtServers"), json.optString("downloadUrl"), json.optString("uploadUrl"),
                json.isNull("uploadHttpMethod") ? null : json.getString("uploadHttpMethod"),
                json.optString("qosResponseUrl"), json.optInt("serverResponseTestPacketSize"),
                json.optInt("numberOfServerResponseTestPackets"), json.optInt("serverResponseTestTimeout"),
                json.optInt("serverResponsePacketDelay"), json.optInt("dlTpPostDelay"), json.optInt("ulTpPostDelay"),
                json.optInt("srPostDelay"), json.optInt("uploadThroughputTestURLSuffixRange"),
                json.optInt("downloadMonitorRate"), json.optInt("uploadMonitorRate"));
    }

    private static ArrayList<Integer> integers(JSONObject json, String key) throws JSONException {
        JSONArray array = json.optJSONArray(key);
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getInt(i));
        }
        return list;
    }

    private static ArrayList<String> strings(JSONObject json, String key) throws JSONException {
        JSONArray array = json.optJSONArray(key);
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    ArrayList<Double[]> getOptionalDataLocationFilter() {
        ArrayList<Double[]> optionalFilterLocations = optionalDataLocationFilter;
        try {
            String locationFilterArrayString = getStringValue("tutOptionalDataLocationFilter");
            // Returns the shared fallback list when the value is absent, empty, an empty array, an
            // array starting with JSON null, or not valid JSON. Only otherwise is a new list
            // parsed.
            if (locationFilterArrayString == null) {
                return optionalFilterLocations;
            } else if (locationFilterArrayString.equals("")) {
                return optionalFilterLocations;
            } else {
                JSONArray locationFilterArray = new JSONArray(locationFilterArrayString);
                // isNull(0) is also true for an empty array, so the length check never changes the
                // result on its own.
                if (locationFilterArray.isNull(0) || locationFilterArray.length() == 0) {
                    return optionalFilterLocations;
                } else {
                    return UtilityFunctions.parseLocationFilters(locationFilterArray);
                }
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, LOG_TAG, "Error getting optional data Location Filter.", e);
            return optionalFilterLocations;
        }
    }

    ArrayList<Double[]> getCollectionLocationFilter() {
        // Read from "tutEnableCollectionLocationFilter", with the same fallback rules as
        // getOptionalDataLocationFilter.
        ArrayList<Double[]> locationFilter = collectionLocationFilter;
        try {
            String locationFilterArrayString = getStringValue("tutEnableCollectionLocationFilter");
            if (locationFilterArrayString == null) {
                return locationFilter;
            } else if (locationFilterArrayString.equals("")) {
                return locationFilter;
            } else {
                JSONArray locationFilterArray = new JSONArray(locationFilterArrayString);
                if (locationFilterArray.isNull(0) || locationFilterArray.length() == 0) {
                    return locationFilter;
                } else {
                    return UtilityFunctions.parseLocationFilters(locationFilterArray);
                }
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, LOG_TAG, "Error getting location filter for data collection.", e);
            return locationFilter;
        }
    }

    /**
     * Returns the difference, in milliseconds, that triggers a report for a Wi-Fi connection change
     *
     * @return the configured seconds for a Wi-Fi connection change, converted to milliseconds
     */
    int getConnectionChangeWifiDelta() {
        int delta = getIntValue("tutConnectionChangeReportingWiFiDelta");
        if (delta == Integer.MIN_VALUE) {
            return DEFAULT_WIFI_DELTA;
        } else {
            // Configured in seconds, so 30 becomes 30000 ms. Values above 2147483 seconds overflow
            // the int product.
            return delta * 1000;
        }
    }

    /**
     * Returns the difference, in milliseconds, that triggers a report for a Wi-Fi connection change,
     * taking the foreground overrides into account
     *
     * @return the configured seconds for a Wi-Fi connection change, converted to milliseconds
     */
    int getForegroundConnectionChangeWifiDelta() {
        // A foreground override takes precedence when present. Otherwise the result matches
        // getConnectionChangeWifiDelta.
        int delta = getForegroundIntValue("tutConnectionChangeReportingWiFiDelta");
        if (delta == Integer.MIN_VALUE) {
            return DEFAULT_WIFI_DELTA;
        } else {
            return delta * 1000;
        }
    }

    /**
     * Returns the difference, in milliseconds, that triggers a report for a cell connection change
     *
     * @return the configured seconds for a cell connection change, converted to milliseconds
     */
    int getConnectionChangeCellDelta() {
        int delta = getIntValue("tutConnectionChangeReportingCellDelta");
        if (delta == Integer.MIN_VALUE) {
            return DEFAULT_CELL_DELTA;
        } else {
            // Seconds to milliseconds, as in the Wi-Fi delta: 5 becomes 5000.
            return delta * 1000;
        }
    }

    /**
     * Returns the difference, in milliseconds, that triggers a report for a cell connection change,
     * taking the foreground overrides into account
     *
     * @return the configured seconds for a cell connection change, converted to milliseconds
     */
    int getForegroundConnectionChangeCellDelta() {
        // A foreground override takes precedence when present. Otherwise the result matches
        // getConnectionChangeCellDelta.
        int delta = getForegroundIntValue("tutConnectionChangeReportingCellDelta");
        if (delta == Integer.MIN_VALUE) {
            return DEFAULT_CELL_DELTA;
        } else {
            return delta * 1000;
        }
    }

    /**
     * Returns the latest value for the desired geolocation decimal precision stored in configuration
     * @return the latest value for the desired geolocation decimal precision stored in configuration
     */
    int getLocationDecimalPrecision() {
        // No default is applied. Callers receive Integer.MIN_VALUE when the precision is absent or
        // unreadable.
        return getIntValue("tutLocationDecimalPrecision");
    }

    /**
     * Gets whether the internal address is enabled for the Wi-Fi traceroute.
     * @return the latest value for "tutEnableInternalAddressForWifiTraceroute", false if missing
     */
    boolean isInternalAddressWifiTracerouteEnabled() {
        Boolean enabled = getBooleanValue("tutEnableInternalAddressForWifiTraceroute");
        if (enabled == null) {
            return false;
        } else {
            return enabled;
        }
    }

    /**
     * Gets whether the internal address is enabled for the cellular traceroute.
     * @return the latest value for "tutEnableInternalAddressForCellularTraceroute", false if missing
     */
    boolean isInternalAddressCellularTracerouteEnabled() {
        Boolean enabled = getBooleanValue("tutEnableInternalAddressForCellularTraceroute");
        if (enabled == null) {
            return false;
        } else {
            return enabled;
        }
    }

    long getFloorInstallInSeconds() {
        long floorInstall = getLongValue("tutFloorInstallInSeconds");
        if (floorInstall == Long.MIN_VALUE) {
            return DEFAULT_FLOOR_INSTALL;
        } else {
            return floorInstall;
        }
    }

    long getValidTimeTolerance() {
        long seconds = getLongValue("tutValidTimeTolerance");
        if (seconds == Long.MIN_VALUE) {
            return DEFAULT_VALID_TIME_TOLERANCE;
        } else {
            return seconds;
        }
    }
}
