/*
 * Holds the settings that drive the library's tests: filters, timeouts, quotas, server URLs and
 * per-test delays and rates. The constructor copies its arguments into fields. Only the
 * server-response packet count and packet size are range-checked; when either is above its
 * QosDefaults limit, the field keeps its initialiser default. The getters return the stored values
 * and references, so the lists and JSON object are shared with the caller, not copied. icmpConfig
 * is the only field that can be replaced after construction.
 */
package com.calldorado.sdk.framework;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Stores the test parameters which define the tests performed by the library.
 */
class TestParams {
    private final ArrayList<String> mccMncFilters;
    private final ArrayList<String> mccCountryFilters;
    private final ArrayList<String> ssidTestFilters;
    private final ArrayList<Double[]> locationFilters;
    private final ArrayList<Integer> networkTypeFilters;
    private final int uploadTimeout;
    private final int downloadTimeout;
    private final long minThroughputDelta;
    private final long monthlyQuota;
    private final String testId;
    private final JSONObject qtServers;
    private final String downloadUrl;
    private final String uploadUrl;
    private final String uploadHttpMethod;
    private final String qosResponseUrl;
    private final TestSize throughputTestSize;
    /**
     * Default that stays in place when the constructor's packet-size argument exceeds
     * QosDefaults.getProbeIntervalMs().
     */
    private int serverResponsePacketSize = QosDefaults.getDefaultStreamCount();
    /**
     * Default that stays in place when the constructor's packet-count argument exceeds
     * QosDefaults.getMaxByteValue().
     */
    private int serverResponsePackets = QosDefaults.getDefaultWarmupSec();
    private final int serverResponseTestTimeout;
    private final int serverResponsePacketDelay;
    /**
     * Starts as a default-constructed ConnectionParams and is swapped wholesale by
     * setIcmpConfig().
     */
    private ConnectionParams icmpConfig = new ConnectionParams();
    private final int dlTpPostDelay;
    private final int ulTpPostDelay;
    private final int srPostDelay;
    private final int uploadUrlSuffixRange;
    private final int downloadMonitorRate;
    private final int uploadMonitorRate;

    /**
     * Arguments are positional and several share a type, so callers must keep the order. For
     * example, the download timeout comes before the upload timeout, and the packet size comes
     * before the packet count; swapping same-typed arguments compiles but silently mixes the
     * settings.
     */
    protected TestParams(final ArrayList<String> mccMncFilters,
                         final ArrayList<String> mccCountryFilters,
                         final ArrayList<String> ssidTestFilters,
                         final ArrayList<Double[]> locationFilters,
                         final ArrayList<Integer> networkTypeFilters,
                         final TestSize throughputTestSize,
                         final int downloadTestTimeout,
                         final int uploadTestTimeout,
                         final long minThroughputTestDelta,
                         final long monthlyQuota,
                         final String testId,
                         final JSONObject qtServers,
                         final String downloadUrl,
                         final String uploadUrl,
                         final String uploadHttpMethod,
                         final String qosResponseUrl,
                         final int serverResponseTestPacketSize,
                         final int numberOfServerResponseTestPackets,
                         final int serverResponseTestTimeout,
                         final int serverResponsePacketDelay,
                         final int dlTpPostDelay,
                         final int ulTpPostDelay,
                         final int srPostDelay,
                         final int uploadThroughputTestURLSuffixRange,
                         final int downloadMonitorRate,
                         final int uploadMonitorRate) {
        this.mccMncFilters = mccMncFilters;
        this.mccCountryFilters = mccCountryFilters;
        this.ssidTestFilters = ssidTestFilters;
        this.locationFilters = locationFilters;
        this.networkTypeFilters = networkTypeFilters;
        this.throughputTestSize = throughputTestSize;
        this.downloadTimeout = downloadTestTimeout;
        this.uploadTimeout = uploadTestTimeout;
        this.minThroughputDelta = minThroughputTestDelta;
        this.monthlyQuota = monthlyQuota;
        this.testId = testId;
        this.qtServers = qtServers;
        this.downloadUrl = downloadUrl;
        this.uploadUrl = uploadUrl;
        this.uploadHttpMethod = uploadHttpMethod;
        this.qosResponseUrl = qosResponseUrl;
        this.serverResponseTestTimeout = serverResponseTestTimeout;
        this.serverResponsePacketDelay = serverResponsePacketDelay;
        this.dlTpPostDelay = dlTpPostDelay;
        this.ulTpPostDelay = ulTpPostDelay;
        this.srPostDelay = srPostDelay;
        this.uploadUrlSuffixRange = uploadThroughputTestURLSuffixRange;

        // Field initialisers run before this body, so the default is already present. A value
        // equal to the limit is accepted, and one above it is ignored without an error.
        if (numberOfServerResponseTestPackets <= QosDefaults.getMaxByteValue()) {
            this.serverResponsePackets = numberOfServerResponseTestPackets;
        }

        // Same rule for packet size: a value at or below the limit replaces the default, and
        // anything larger keeps the default.
        if (serverResponseTestPacketSize <= QosDefaults.getProbeIntervalMs()) {
            this.serverResponsePacketSize = serverResponseTestPacketSize;
        }
        this.downloadMonitorRate = downloadMonitorRate;
        this.uploadMonitorRate = uploadMonitorRate;

    }

    /**
     * Returns the list passed to the constructor itself, so a caller's change is seen by every
     * other holder of this object.
     */
    ArrayList<String> getMccMncFilters() {
        return mccMncFilters;
    }

    ArrayList<String> getMccCountryFilters() {
        return mccCountryFilters;
    }

    ArrayList<String> getSsidTestFilters() {
        return ssidTestFilters;
    }

    ArrayList<Double[]> getLocationFilters() {
        return locationFilters;
    }

    ArrayList<Integer> getNetworkTypeFilters() {
        return networkTypeFilters;
    }

    long getMinThroughputDelta() {
        return minThroughputDelta;
    }

    long getMonthlyQuota() {
        return monthlyQuota;
    }

    String getTestId() {
        return testId;
    }

    /**
     * Returns the same JSONObject instance given to the constructor, not a copy.
     */
    JSONObject getQtServers() {
        return qtServers;
    }

    String getDownloadUrl() {
        return downloadUrl;
    }

    String getUploadUrl() {
        return uploadUrl;
    }

    String getQosResponseUrl() {
        return qosResponseUrl;
    }

    TestSize getThroughputTestSize() {
        return throughputTestSize;
    }

    int getDownloadTimeout() {
        return downloadTimeout;
    }

    int getUploadTimeout() {
        return uploadTimeout;
    }

    int getServerResponsePacketSize() {
        return serverResponsePacketSize;
    }

    int getServerResponsePackets() {
        return serverResponsePackets;
    }

    int getServerResponseTestTimeout() {
        return serverResponseTestTimeout;
    }

    int getServerResponsePacketDelay() {
        return serverResponsePacketDelay;
    }

    /**
     * @return icmp configuration
     */
    ConnectionParams getIcmpConfig() {
        // Returns the default-constructed instance until setIcmpConfig() has been called.
        return icmpConfig;
    }

    /**
     * Sets the icmp configuration.
     */
    void setIcmpConfig(final ConnectionParams config) {
        // Stores the given reference as is; no null check is made, so null is also stored.
        icmpConfig = config;
    }

    /**
     * delay post download throughput test
     */
    int getDlTpPostDelay() {
        return dlTpPostDelay;
    }

    /**
     * delay post upload throughput test
     */
    int getUlTpPostDelay() {
        return ulTpPostDelay;
    }

    /**
     * delay post server response test
     */
    int getSrPostDelay() {
        return srPostDelay;
    }

    /**
     * range for the upload throughput test URL suffix
     */
    int getUploadUrlSuffixRange() {
        return uploadUrlSuffixRange;
    }

    /**
     * @return whether the throughput test size is a continuous test
     */
    boolean isContinuousTest() {
        // Exactly three TestSize constants count as continuous; any other value, including null,
        // gives false.
        return throughputTestSize == TestSize.CONTINUOUS_TEST
                || throughputTestSize == TestSize.CONTINUOUS_TEST_100_50
                || throughputTestSize == TestSize.CONTINUOUS_TEST_1000_50;
    }

    /**
     * @return speed test's dl custom monitor rate
     */
    int getDownloadMonitorRate() {
        return downloadMonitorRate;
    }

    /**
     * @return speed test's ul custom monitor rate
     */
    int getUploadMonitorRate() {
        return uploadMonitorRate;
    }

    /**
     * @return upload HTTP method
     */
    String getUploadHttpMethod() {
        return uploadHttpMethod;
    }

}
