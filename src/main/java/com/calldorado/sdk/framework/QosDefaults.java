/*
 * Keeps the framework's defaults in one place: status codes, limits, timeouts, preference keys,
 * broadcast action and extra names, sentinel values and JSON payload text. It also holds non-final
 * static fields that act as mutable state for the whole process. Many values are private and
 * reached through static getters, while the rest are package-visible fields read directly. Static
 * fields initialise in textual order, so derived fields rely on the constants declared above them;
 * these include the sentinel texts, the default payloads, currentTestSize and the boxed
 * second-based timeouts. buildJsonArray and the payload getters supply bracketed array text built
 * from the sentinel strings.
 */
package com.calldorado.sdk.framework;

import java.util.ArrayList;
import java.util.List;

class QosDefaults {

    /**
     * These are the placeholder values Android reports for the Wi-Fi SSID and BSSID when the real
     * ones are hidden from the app, so a reading equal to them carries no network identity.
     */
    static final String UNKNOWN_SSID = "<unknown ssid>";
    static final String EMPTY_BSSID_MAC = "02:00:00:00:00:00";
    static final int PROBE_IDLE = 0;
    static final int PROBE_RUNNING = 1;
    static final int PROBE_DONE = 2;
    static final int NET_TYPE_NONE = 0;
    static final int NET_TYPE_WIFI = 1;
    static final int NET_TYPE_MOBILE = 2;
    static final int NET_TYPE_ETHERNET = 3;
    static final int NET_TYPE_OTHER = 4;
    static final int LINK_QUALITY_NONE = 0;
    static final int LINK_QUALITY_POOR = 1;
    static final int LINK_QUALITY_FAIR = 2;
    static final int LINK_QUALITY_GOOD = 3;
    static final int UPLOAD_PHASE_IDLE = 0;
    static final int UPLOAD_PHASE_ACTIVE = 1;
    static final int UPLOAD_PHASE_DONE = 2;
    static final int UPLOAD_PHASE_FAILED = 3;
    static final int UPLOAD_PHASE_CANCELED = 4;
    static final int RESULT_NONE = 0;
    static final int RESULT_PASS = 1;
    static final int RESULT_WARN = 2;
    static final int RESULT_FAIL = 3;
    static final int NO_VALUE_SENTINEL = -1;
    static final int FLAG_FALSE = 0;
    static final int FLAG_TRUE = 1;
    /**
     * This regular expression matches any text that contains '[', ',' or ']'. TraceHop.toString
     * swaps such a host string for the -32768 text so the bracketed six-field hop record keeps its
     * shape; "a,b" would otherwise split one field into two.
     */
    static final String BRACKET_PATTERN = ".*[\\[,\\]].*";
    static final String AUTH_HEADER = "Authorization";
    static final String ENCODED_CONSTANT="utigniadsEfNisfavNajHaryadOgsElhectEerr1";
    static final int MAX_RETRY_COUNT = 3;
    static final int MIN_RETRY_COUNT = 1;
    protected static final int BASE_INDEX = 0;
    static final int FIRST_INDEX = 1;
    static final int SECOND_INDEX = 2;
    static final int PARALLEL_STREAMS_LOW = 1;
    static final int PARALLEL_STREAMS_HIGH = 2;
    static final int THREAD_POOL_MIN = 1;
    static final int THREAD_POOL_MAX = 2;
    static final int ROUND_COUNT = 1;

    static final String OS_NAME_ANDROID = "Android";
    static final int MODE_OFF = 0;
    static final int MODE_ON = 1;

    private static final int DEFAULT_LEVEL = 1;
    private static final int PACKET_BUFFER_SIZE = 4;
    private static final boolean DEBUG_ENABLED = false;
    private static final int SAMPLE_TIMEOUT_SEC = 30;
    private static final int MIN_SAMPLE_COUNT = 2;
    private static final int ONE_DAY_SECONDS = 24 * 60 * 60;
    private static final int MAX_RECORD_COUNT = 200;
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, computed in int arithmetic and only then widened to
     * long. A product past 2,147,483,647 would overflow before the widening, so a larger limit
     * needs an L suffix on a factor.
     */
    private static final long MAX_CACHE_BYTES = 100 * 1024 * 1024;
    private static final int RETRY_LIMIT = 3;
    static final String LAST_SERVER_RESPONSE_TEST_TIME_KEY = "TTQoS: LAST_SERVER_RESPONSE_TEST_TIME";
    static final String LAST_QOS_TEST_CONN_KEY = "last_qostest_conn";
    static final String LAST_VTEST_TIME_KEY = "last_vtest_time";
    static final String LAST_VTEST_CELL_KEY = "last_vtest_cell";
    static final String LAST_VTEST_WIFI_KEY = "last_vtest_wifi";
    static final String LAST_VTEST_C_TIME_KEY = "last_vtest_c_time";
    static final String LAST_THROUGHPUT_TEST_TIME_KEY = "TTQoS: LAST_THROUGHPUT_TEST_TIME";
    static final String LAST_QOS_TEST_1_KEY = "last_qos_test_1";
    static final String LAST_QOS_TEST_2_KEY = "last_qos_test_2";
    static final String LAST_SCI_INSERT_TIME_KEY = "last_sci_insert_time";
    static final String LAST_SR_TEST_1_KEY = "last_sr_test_1";
    static final String LAST_SR_TEST_2_KEY = "last_sr_test_2";
    /**
     * -32768 equals Short.MIN_VALUE and -16384 is half of it; TraceHop's three round-trip time
     * fields all take the half value.
     */
    private static final int MIN_SENTINEL = -32768;
    private static final int HALF_MIN_SENTINEL = -16384;
    /**
     * String.valueOf makes these texts runtime-initialised statics rather than compile-time
     * constants. Any static initialiser that reads them must therefore come later in the file, and
     * the default payloads below depend on this.
     */
    private static final String MIN_SENTINEL_TEXT = String.valueOf(MIN_SENTINEL);
    private static final String HALF_MIN_SENTINEL_TEXT = String.valueOf(HALF_MIN_SENTINEL);
    private static final String EMPTY_ARRAY_TEXT = "[]";
    /**
     * These are the extra names for the QoS result broadcast. QosDbInsertTask puts the
     * throughput-test flag under key 1, the start time under key 2, the end time under key 3 and
     * the pass flag under key 5.
     */
    private static final String TTQOS_KEY_1 = "ttqos_1";
    private static final String TTQOS_KEY_2 = "ttqos_2";
    private static final String TTQOS_KEY_3 = "ttqos_3";
    private static final String TTQOS_KEY_4 = "ttqos_4";
    private static final String TTQOS_KEY_5 = "ttqos_5";
    private static final String TTQOS_KEY_6 = "ttqos_6";
    private static final String TTQOS_KEY_7 = "ttqos_7";
    static final String TTQOS_KEY_8 = "ttqos_8";
    static final String TTQOS_KEY_9 = "ttqos_9";
    private static final String CONFIG_LOOKUP_URL = "https://config.example/configurations/lookup";
    /**
     * These timeouts are in milliseconds. The second-based Integer fields below divide them by
     * 1000 with truncation, so 25000, 15000 and 10000 become 25, 15 and 10.
     */
    private static final int THROUGHPUT_TIMEOUT_MS = 25000;
    private static final int MEDIUM_TIMEOUT_MS = 15000;
    private static final int SHORT_TIMEOUT_MS = 10000;
    private static final int DEFAULT_HOP_LIMIT = 20;
    /**
     * 0xFF is 255, the largest unsigned byte value.
     */
    private static final int MAX_BYTE_VALUE = 0xFF;
    private static final int DEFAULT_PACKET_COUNT = 1;
    private static final int PROBE_INTERVAL_MS = 500;
    private static final int DEFAULT_PARALLEL_CONNS = 20;
    /**
     * This must stay declared above currentTestSize, whose initialiser reads it through
     * getDefaultTestSize; declared below it, currentTestSize would start as null.
     */
    private static final TestSize DEFAULT_TEST_SIZE = TestSize.MEDIUM_LARGE_TEST;
    private static final int INITIAL_SAMPLE_INDEX = 0;
    private static final int INITIAL_BYTE_OFFSET = 0;
    private static final int INITIAL_RETRY_DELAY = 0;
    /**
     * Mirrors DEBUG_ENABLED, the same value isDebugEnabled returns.
     */
    static final boolean SHOW_DEBUG_OUTPUT = DEBUG_ENABLED;
    static final boolean USE_HTTPS = true;
    static final boolean ALLOW_CELLULAR_TESTS = false;
    static final int PING_COUNT = 10;
    static final String PING_HOST = "www.google.com";
    static final int PING_TIMEOUT_SEC = 5;
    static final int PING_PAYLOAD_BYTES = 56;
    static final int PING_INTERVAL_MS = 1000;
    static final String EMPTY_HOST = "";
    static final int MAX_PING_FAILURES = 5;
    static final int PING_SUCCESS_THRESHOLD = 200;
    static final int SESSION_TIMEOUT_SEC = 30;
    static final int SESSION_REFRESH_SEC = 60;
    static final int TRACE_PROBE_RETRIES = 3;
    static final int TRACE_START_TTL = 1;
    static final int TRACE_PROBES_PER_HOP = 1;
    static final String EMPTY_ADDRESS = "";
    /**
     * TraceHop.maskIpv4 returns the address unchanged for a null mask or this all-ones mask, since
     * ANDing each octet with 255 keeps it whole.
     */
    static final String BROADCAST_IPV4_MASK = "255.255.255.255";
    /**
     * TraceHop.maskIpv6 returns the address unchanged for a null mask or "/128", which would keep
     * all 128 bits. It masks only for prefix lengths 1 to 127; for example, "/64" zeroes the last
     * eight bytes.
     */
    static final String IPV6_HOST_PREFIX = "/128";
    static final int DEFAULT_MASK_LEVEL = 0;
    static final int CACHE_TTL_SEC = 24 * 60 * 60;
    static final boolean ENABLE_IPV6_PROBE = false;
    static final boolean ENABLE_TRACE_MASKING = false;
    static final boolean ENABLE_LEGACY_MODE = false;
    static final boolean ENABLE_BACKGROUND_SYNC = false;
    static final int SAMPLE_RETENTION_SEC = 24 * 60 * 60;
    static final int INITIAL_RESULT_CODE = 0;
    static final int INITIAL_ERROR_COUNT = 0;
    static final int DEFAULT_BATCH_SIZE = 10;
    static final int INITIAL_BATCH_OFFSET = 0;
    /**
     * final fixes only these references, so the list contents stay mutable and are shared by every
     * user of the class for the life of the process.
     */
    static final List<TestParams> measurementLog = new ArrayList();
    static final ArrayList<Double[]> rawSampleSeries = new ArrayList<>();
    static final List<VideoTestConfig> pendingSamples = new ArrayList();
    static final ConsentManager.TestSessionType defaultSessionType = ConsentManager.TestSessionType.UNKNOWN;

    // === Feature flags and settings ===
    static final boolean ENABLE_UPLOAD = true;
    static final boolean ENABLE_DOWNLOAD = true;
    static final int SYNC_INTERVAL_SEC = 60;
    static final boolean ENABLE_GPS = true;
    static final int LOCATION_MAX_AGE_SEC = 300;
    static final int LAST_LOCATION_CODE = 0;
    static final int LOCATION_ERROR_CODE = 0;
    protected static final boolean ENABLE_LOCATION_LOGGING = true;
    static final boolean ENABLE_WIFI_SCAN = false;
    static final boolean ENABLE_CELL_SCAN = false;
    static final boolean ENABLE_NAT_CHECK = false;
    static final int INITIAL_NAT_TYPE = 0;
    static final boolean ENABLE_STUN = false;
    static final boolean ENABLE_TURN = false;
    static final boolean ENABLE_SCHEDULER = true;
    static final int SCHEDULE_MINUTES_PER_DAY = 24 * 60;

    static final double WEIGHT_LATENCY = .5;
    static final double WEIGHT_THROUGHPUT = .5;

    // === Timeouts and intervals ===
    static final long DAY_MILLIS = 86400000L;
    /**
     * Both waits are multiples of BufferConstants.BASE_INTERVAL (5x and 8x), so changing that base
     * changes them too.
     */
    static final long SHORT_WAIT_MS = 5L * BufferConstants.BASE_INTERVAL;
    static final long LONG_WAIT_MS = 8L * BufferConstants.BASE_INTERVAL;
    /**
     * Smallest soft and hard database size limits (DatabaseUtilities): 4 and 8 MB.
     */
    static final long minLimitBytes = 4L * BufferConstants.limitUnitBytes;
    static final long optimalLimitBytes = 8L * BufferConstants.limitUnitBytes;
    static final int SCAN_TIMEOUT_SEC = 30;
    static final int SCAN_RETRY_COUNT = 20;
    static final int SCAN_BATCH_SIZE = 10;
    static final int SCAN_INTERVAL_SEC = 900;

    // === Location settings ===
    static final LocationPriority locationPriority = LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY;
    /**
     * Defaults of the LocationConfig settings "loc_0" to "loc_7" (ages in seconds, accuracies in
     * metres), used until the configuration stores its own.
     */
    static final int minimumLocationAge = 600;
    static final int minimumLocationAccuracy = 500;
    static final int minimumHAILLocationAge = 120;
    static final int minimumHAILLocationAccuracy = 100;
    static final boolean useLocationAvailabilityFlag = false;
    static final boolean useLocationAvailabilityFlagHAIL = false;
    static final boolean runTestsOnPassiveLocationUpdate = false;
    static final int locationTestTimeDelta = 1;
    static final int SCAN_PRIORITY_LOW = 1;
    static final int SCAN_PRIORITY_HIGH = 1;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 is evaluated as an int before widening to long. It fits
     * below the int maximum of 2,147,483,647, but a span of 25 days written the same way would
     * overflow. getDayMillis returns this value, which equals DAY_MILLIS.
     */
    private static final long SECONDARY_DAY_MILLIS = 24 * 60 * 60 * 1000;

    // === Toggles and state flags ===
    static boolean isSdkReady = false;
    static final int LOG_FLUSH_SEC = 30;
    static final int LOG_FLUSH_COUNT = 0;
    /**
     * These counters and flags are non-final, so any code in the package can change them. Their
     * values persist for the life of the process.
     */
    static int pendingUploadCount = 0;
    static int pendingDownloadCount = 0;
    static int retryAttemptCount = 0;
    static int failureStreak = 0;
    static boolean isTestRunning = false;
    static boolean isUploadPaused = false;
    static boolean isDownloadPaused = false;
    static int activeSessionId = 0;

    // === Misc options ===
    static final boolean ENABLE_PROXY = false;
    static final boolean ENABLE_CERT_PINNING= true;
    static final boolean ENABLE_COMPRESSION = false;
    static final boolean ENABLE_RETRY_ON_TIMEOUT = false;
    static final boolean ENABLE_DEBUG_DUMP = false;
    static final boolean ENABLE_IPV4_ONLY = false;
    static final boolean ENABLE_METRICS = false;
    static final boolean ENABLE_ANALYTICS = false;
    static final boolean ENABLE_CRASH_REPORT = false;
    static final long DEFAULT_BYTE_COUNT = 0;
    static final boolean ENABLE_LOW_DATA_MODE = false;
    static final boolean ENABLE_AUTO_RESUME = true;
    /**
     * 2 * 60 = 120 seconds.
     */
    static final int MAX_TEST_DURATION_SEC = 2*60;
    static final int CONNECT_TIMEOUT_SEC = 30;
    static final int INITIAL_SEQUENCE = 0;
    static final int MAX_REDIRECTS = 5;
    static final int READ_TIMEOUT_SEC = 10;
    static final int INITIAL_RSSI = 0;
    static final int INITIAL_LINK_SPEED = 0;
    private static final double DEFAULT_SUCCESS_RATIO= 0.9;
    /**
     * Returns the private final 0.9, which no caller can change.
     */
    static double getSuccessRatio() {
        return DEFAULT_SUCCESS_RATIO;
    }
    /**
     * NAT_CODE_1 is the action of the QoS result broadcast in QosDbInsertTask.broadcastQosResult;
     * the other codes are reached only through their getters.
     */
    private static final String NAT_CODE_1 = "NAT_1";
    private static final String NAT_CODE_2 = "NAT_2";
    private static final String NAT_CODE_3 = "NAT_3";
    private static final String NAT_CODE_4 = "NAT_4";
    private static final String NAT_CODE_5 = "NAT_5";
    private static final String NAT_CODE_6 = "NAT_6";
    private static final String NAT_CODE_7 = "NAT_7";
    private static final String NAT_CODE_8 = "NAT_8";
    private static final String NAT_CODE_9 = "NAT_9";
    private static final String NAT_CODE_10 = "NAT_10";
    private static final String NAT_CODE_11 = "NAT_11";
    private static final String NAT_CODE_12 = "NAT_12";
    static final float MIN_SCORE = 0f;
    static final float MAX_SCORE = 150000f;
    static final String STATUS_KEY = "status";
    private static final String SERVER_HOST = "test-server.example";
    private static final String UPLOAD_URL = "https://upload.example/uploadfile";
    private static final String DOWNLOAD_URL = "https://download.example/download/testfile";
    static final String UPLOAD_HTTP_METHOD = "PUT";
    /**
     * StringDecoder.decode runs once during class initialisation. The field is not final, so a
     * later assignment replaces the value for every reader.
     */
    static String decodedLabel = StringDecoder.decode("VHV0ZWxhU0RLU2VydmljZQ==");
    private static final String NOT_APPLICABLE_VALUE = "_NOT_APPLICABLE_";

    static final String EMULATOR_MARKER = "ANDROID_EMULATOR";
    private static final boolean ENABLE_EMULATOR_CHECK = false;
    // Default JSON payloads.
    // [-16384,[],[],[]]
    private static final String DEFAULT_PAYLOAD_A = "[" + HALF_MIN_SENTINEL_TEXT + ",[],[],[]]";
    // [-32768,[],[],[]]
    private static final String DEFAULT_PAYLOAD_B = "[" + MIN_SENTINEL_TEXT + ",[],[],[]]";
    // === Core state ===
    static boolean isInitialized = true;
    protected static boolean isFeatureEnabled = true;
    static boolean isNetworkAvailable = true;
    static boolean isCellularAvailable = true;
    static boolean isWifiAvailable = true;
    static boolean isWarmupDone = false;
    static long lastSyncTimeMillis = 0;
    /**
     * This is a boxed Boolean, so unlike the primitive flags it can later hold null, and unboxing
     * a null throws NullPointerException.
     */
    static Boolean lastResultFlag = false;
    static ArrayList<String> urlQueue = new ArrayList<>();
    static ArrayList<String> hostQueue = new ArrayList<>();
    static ArrayList<String> ipQueue = new ArrayList<>();
    static ArrayList<String> labelQueue = new ArrayList<>();
    static ArrayList<Double[]> sampleSeries = new ArrayList<>();
    static long sessionStartMillis = 0;
    static long sessionEndMillis = 0;
    static int hopCountTotal = 0;
    static int packetTotal = 0;
    /**
     * Starts at DEFAULT_TEST_SIZE but is not final, so getCurrentTestSize may return a changed
     * value while getDefaultTestSize keeps returning the default.
     */
    static TestSize currentTestSize = getDefaultTestSize();

    /**
     * These are computed once at class initialisation from the getters: 20, 1, 10000 / 1000 = 10,
     * 25000 / 1000 = 25, 15000 / 1000 = 15 and 20. They are non-final boxed Integers, so the
     * second-based getters return whatever was last assigned and never recompute it from the
     * millisecond constants.
     */
    static Integer DEFAULT_WARMUP_SEC = getDefaultWarmupSec();
    static Integer DEFAULT_STREAM_COUNT = getDefaultStreamCount();
    static Integer DEFAULT_TIMEOUT_SEC = getDefaultTimeoutMs() / 1000;
    static Integer THROUGHPUT_TIMEOUT_SEC = getThroughputTimeoutMs() / 1000;
    static Integer MEDIUM_TIMEOUT_SEC = getMediumTimeoutMs() / 1000;
    static Integer DEFAULT_PING_SAMPLE_COUNT = getDefaultPingSampleCount();
    /**
     * These are paired minimum and maximum bounds for index, channel and signal fields. They are
     * plain data here, and nothing in this class checks values against them.
     */
    static final int MIN_CHANNEL = 0;
    static final int MAX_LEVEL_INDEX = 99;
    static final int MIN_RSSI_INDEX = 0;
    static final int MAX_RSSI_INDEX = 15;
    static final int MIN_FREQ_INDEX = 0;
    static final int MAX_FREQ_CHANNEL = 1282;
    static final int MIN_BAND_INDEX = 0;
    static final int MAX_BAND_INDEX = 511;
    static final int MIN_WIDTH_INDEX = 0;
    static final int MAX_WIDTH_INDEX = 63;
    static final int MIN_SPEED_INDEX = 0;
    static final int MAX_SPEED_INDEX = 127;
    static final int MIN_NOISE_DBM = -160;
    static final int NO_SIGNAL_CODE = -1;
    static final int MIN_RSRP_DBM = -140;
    static final int GOOD_RSSI_DBM = -44;
    static final int MIN_RSRQ_DB = -20;
    static final int MAX_RSRQ_DB = -3;
    static final int MAX_RSSI_DBM = -43;
    static final int MAX_SNR_DB = 20;
    static final int MIN_RSSI_DBM = -200;
    static final int MAX_LATENCY_MS = 300;
    static final int MIN_JITTER_MS = 0;
    static final int MAX_JITTER_MS = 8;
    static final int MIN_SINR_DB = -23;
    static final int MAX_SINR_DB = 23;
    static final int LOW_SINR_THRESHOLD = -23;
    static final int HIGH_SINR_THRESHOLD = 40;
    static final int POOR_RSRP_DBM = -120;
    static final int POOR_RSRQ_DB = -24;
    static final int POOR_SNR_DB = -24;
    /**
     * Copies the private DEFAULT_LEVEL, which is 1.
     */
    static final int DEFAULT_LOG_LEVEL = DEFAULT_LEVEL;
    protected static int getMinSentinel() {
        return MIN_SENTINEL;
    }
    static int getHalfMinSentinel() {
        return HALF_MIN_SENTINEL;
    }
    protected static String getMinSentinelText() {
        return MIN_SENTINEL_TEXT;
    }
    protected static String getHalfMinSentinelText() {
        return HALF_MIN_SENTINEL_TEXT;
    }
    protected static String getEmptyArrayText() {
        return EMPTY_ARRAY_TEXT;
    }
    // Builds "[element,element,...]" with count copies; a negative count gives "[]".
    protected static String buildJsonArray(int count, String element) {
        if (count < 0) {
            return getEmptyArrayText();
        }
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        String separator = "";
        // The separator is empty before the first element and a comma after it, so count 3 with
        // element "-32768" gives "[-32768,-32768,-32768]" with no leading or trailing comma. Count
        // 0 skips the loop and also gives "[]". A null element is appended as the text "null".
        for (int i = 0; i < count; i++) {
            builder.append(separator).append(element);
            separator = ",";
        }
        builder.append("]");
        return builder.toString();
    }

    static String getTtqosKey5() {
        return TTQOS_KEY_5;
    }

    static String getTtqosKey1() {
        return TTQOS_KEY_1;
    }

    static String getTtqosKey2() {
        return TTQOS_KEY_2;
    }

    static String getTtqosKey3() {
        return TTQOS_KEY_3;
    }

    static String getTtqosKey4() {
        return TTQOS_KEY_4;
    }

    static String getTtqosKey6() {
        return TTQOS_KEY_6;
    }

    static int getThroughputTimeoutMs() {
        return THROUGHPUT_TIMEOUT_MS;
    }

    static int getMediumTimeoutMs() {
        return MEDIUM_TIMEOUT_MS;
    }

    /**
     * Returns the literal 20, which DEFAULT_WARMUP_SEC reads at class initialisation.
     */
    static int getDefaultWarmupSec() {
        return 20;
    }

    static int getDefaultStreamCount() {
        return 1;
    }

    static int getDefaultTimeoutMs() {
        return SHORT_TIMEOUT_MS;
    }

    static TestSize getDefaultTestSize() {
        return DEFAULT_TEST_SIZE;
    }

    static int getMaxByteValue() {
        return MAX_BYTE_VALUE;
    }

    static int getDefaultHopLimit() {
        return DEFAULT_HOP_LIMIT;
    }

    static int getProbeIntervalMs() {
        return PROBE_INTERVAL_MS;
    }

    /**
     * This method is private, so its 20 reaches callers only through DEFAULT_PING_SAMPLE_COUNT and
     * getPingSampleCount.
     */
    private static int getDefaultPingSampleCount() {
        return 20;
    }

    static String getNatCode7() {
        return NAT_CODE_7;
    }

    static String getNatCode8() {
        return NAT_CODE_8;
    }

    static String getNatCode6() {
        return NAT_CODE_6;
    }

    static String getNatCode4() {
        return NAT_CODE_4;
    }

    static String getNatCode5() {
        return NAT_CODE_5;
    }

    /**
     * Returns the action string of the QoS result broadcast that QosDbInsertTask sends.
     */
    static String getNatCode1() {
        return NAT_CODE_1;
    }

    static String getNatCode2() {
        return NAT_CODE_2;
    }

    static String getNatCode3() {
        return NAT_CODE_3;
    }

    static String getNatCode10() {
        return NAT_CODE_10;
    }

    static String getNatCode11() {
        return NAT_CODE_11;
    }

    static String getNatCode12() {
        return NAT_CODE_12;
    }

    static String getNatCode9() {
        return NAT_CODE_9;
    }

    static String getServerHost() {
        return SERVER_HOST;
    }

    static String getUploadUrl() {
        return UPLOAD_URL;
    }

    static String getDownloadUrl() {
        return DOWNLOAD_URL;
    }

    static TestSize getCurrentTestSize() {
        return currentTestSize;
    }

    static Integer getWarmupSeconds() {
        return DEFAULT_WARMUP_SEC;
    }

    static Integer getStreamCount() {
        return DEFAULT_STREAM_COUNT;
    }

    /**
     * Holds whole seconds from SHORT_TIMEOUT_MS, fixed at initialisation: 10000 / 1000 = 10.
     */
    static Integer getTimeoutSeconds() {
        return DEFAULT_TIMEOUT_SEC;
    }

    static Integer getThroughputTimeoutSeconds() {
        return THROUGHPUT_TIMEOUT_SEC;
    }

    static Integer getMediumTimeoutSeconds() {
        return MEDIUM_TIMEOUT_SEC;
    }

    static Integer getPingSampleCount() {
        return DEFAULT_PING_SAMPLE_COUNT;
    }

    static String getTtqosKey7() {
        return TTQOS_KEY_7;
    }

    static String getConfigLookupUrl() {
        return CONFIG_LOOKUP_URL;
    }

    static int getInitialRetryDelay() {
        return INITIAL_RETRY_DELAY;
    }

    static String getNotApplicableValue() {
        return NOT_APPLICABLE_VALUE;
    }

    /**
     * Returns SECONDARY_DAY_MILLIS, which has the same 86,400,000 value as DAY_MILLIS.
     */
    static long getDayMillis() {
        return SECONDARY_DAY_MILLIS;
    }

    static int getInitialSampleIndex() {
        return INITIAL_SAMPLE_INDEX;
    }

    static int getInitialByteOffset() {
        return INITIAL_BYTE_OFFSET;
    }

    static int getTraceStartTtl() {
        return TRACE_START_TTL;
    }

    static int getPacketBufferSize() {
        return PACKET_BUFFER_SIZE;
    }

    static boolean isDebugEnabled() {
        return DEBUG_ENABLED;
    }

    static int getSampleTimeoutSec() {
        return SAMPLE_TIMEOUT_SEC;
    }

    static int getMinSampleCount() {
        return MIN_SAMPLE_COUNT;
    }

    static int getOneDaySeconds() {
        return ONE_DAY_SECONDS;
    }

    static int getMaxRecordCount() {
        return MAX_RECORD_COUNT;
    }

    static long getMaxCacheBytes() {
        return MAX_CACHE_BYTES;
    }

    static int getRetryLimit() {
        return RETRY_LIMIT;
    }

    static boolean isIpv6ProbeEnabled() {
        return ENABLE_IPV6_PROBE;
    }

    /**
     * Both payload getters return strings fixed at class initialisation. The A variant leads with
     * the half sentinel and the B variant with the full one.
     */
    static String getDefaultPayloadA() {
        return DEFAULT_PAYLOAD_A;
    }

    static String getDefaultPayloadB() {
        return DEFAULT_PAYLOAD_B;
    }
}
